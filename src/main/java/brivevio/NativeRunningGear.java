/*
 * Finds owned run-energy gear for certain activities and groups the item ids by equipment slot.
 * Items are taken from the bank and inventory, resolved through the supplied definition lookup and
 * matched by lowercase name against SLOTS.
 */
package brivevio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntFunction;

import net.runelite.api.ItemComposition;

final class NativeRunningGear {
	private static final Map<String, Integer> SLOTS = Map.of("graceful hood", 0, "graceful cape", 1,
			"graceful top", 4, "graceful legs", 7, "graceful gloves", 9, "graceful boots", 10,
			"boots of lightness", 10);

	/**
	 * Activities outside the fixed set get an empty map, and only slots with at least one owned
	 * item appear.
	 */
	static Map<Integer, List<Integer>> options(String activity, NativeStock stock, IntFunction<ItemComposition> composition) {
		if (!Set.of("prayer", "trees", "birdhouse", "contract", "miscellania", "tears", "zaff").contains(activity))
			return Map.of();
		// The union of bank and carried ids, in ascending order.
		Set<Integer> ids = new TreeSet<>(stock.bank.keySet());
		ids.addAll(stock.carried.keySet());
		Map<Integer, List<Integer>> out = new TreeMap<>();
		for (int id : ids) {
			if (stock.accessible(id) <= 0)
				continue;
			ItemComposition definition = composition.apply(id);
			// Placeholders, noted items and nameless definitions are skipped, so only real
			// wearable copies are listed.
			if (definition == null || definition.getPlaceholderTemplateId() != -1 || definition.getNote() != -1
					|| definition.getName() == null)
				continue;
			Integer slot = SLOTS.get(definition.getName().toLowerCase(Locale.ROOT));
			if (slot != null)
				out.computeIfAbsent(slot, k -> new ArrayList<>()).add(id);
		}
		// Graceful pieces come before boots of lightness, then by item id.
		out.values().forEach(items -> items.sort(Comparator
				.comparingInt((Integer id) -> composition.apply(id).getName().equalsIgnoreCase("boots of lightness") ? 1 : 0)
				.thenComparingInt(Integer::intValue)));
		return out;
	}
}
