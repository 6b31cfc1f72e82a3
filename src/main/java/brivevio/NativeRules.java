/*
 * Holds farming reference data loaded once, when the class initialises, from a bundled JSON
 * resource through Gson. The field names match the JSON keys. load() rejects a missing resource or
 * data that fails basic checks, so a bad file fails at first use of DATA. Helper methods query
 * contract crops by type, level and id.
 */
package brivevio;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeRules {
	/**
	 * Any exception from load() here surfaces as an initialisation error of the class.
	 */
	static final NativeRules DATA = load();
	int schema;
	List<Seed> herbs;
	List<Tree> trees;
	Map<String, Crop> contractCrops;
	Map<String, Integer> levels;
	Map<String, Set<String>> contractTiers;
	List<Patch> patches;
	List<Bird> birdhouses;
	List<BirdLog> birdLogs;
	List<Potion> potions;

	static class Seed {
		String name, kind;
		int level, item_id;
	}

	static class Tree extends Seed {
		String sapling;
		int sapling_id, seedling, watered;
		double xp;
	}

	static class BirdLog {
		String name;
		int hunter, crafting, id;
	}

	static class Potion {
		String name, herb_seed, secondary, secondary_seed;
		List<String> primary_items;
		int herblore_level, target_doses, priority, retire_at_herblore;
		int secondary_farming_level;
	}

	static class Crop {
		String name, type;
		int id, quantity;
		String crop;
		int contract_id;
	}

	static class Patch {
		String location, kind, type;
		int region, varbit, x, y;

		/**
		 * A patch is identified by region and varbit joined with a dot.
		 */
		String key() {
			return region + "." + varbit;
		}
	}

	List<Crop> cropsFor(String type) {
		List<Crop> out = new ArrayList<>();
		contractCrops.values().forEach(c -> {
			if (type.equals(c.type))
				out.add(c);
		});
		// Orders crops by their level, which is looked up through the crop's map key.
		out.sort(Comparator.comparingInt(c -> levels.get(cropKey(c))));
		return out;
	}

	String cropKey(Crop crop) {
		// Matches by identity, not equality, so only Crop objects taken from contractCrops are
		// found.
		return contractCrops.entrySet().stream().filter(e -> e.getValue() == crop).map(Map.Entry::getKey).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown crop"));
	}

	boolean optionalCrop(int id, int quantity, String type) {
		// Only FLOWER and ALLOTMENT crops can be optional; every other type returns false without
		// searching.
		if (!Set.of("FLOWER", "ALLOTMENT").contains(type))
			return false;
		return contractCrops.values().stream()
				.anyMatch(c -> c.id == id && c.quantity == quantity && c.type.equals(type));
	}

	static class Bird {
		String location, travel;
		int varp, objectId, x, y;
	}

	private static NativeRules load() {
		try (InputStream stream = NativeRules.class.getResourceAsStream("/brivevio/rules.json")) {
			if (stream == null)
				throw new IllegalStateException("Missing native farming rules");
			NativeRules value = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
					NativeRules.class);
			// Accepts only schema 1, at least 40 contract crops and a non-empty patch list.
			if (value.schema != 1 || value.contractCrops.size() < 40 || value.patches.isEmpty())
				throw new IllegalStateException("Invalid native farming rules");
			return value;
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
