/*
 * Rebuilds an item-id layout in rows of eight for the variant families of fuzzy items. It collects
 * each family's member ids, picks one layout position per equipment or inventory item of that
 * family, clears the family's other positions, and then appends every member id in its own padded
 * rows. A family whose position can't be decided is left exactly as in base. If nothing changes,
 * or the result would pass 512 entries, base itself is returned.
 */
package renroro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

final class NativeVariantLayout
{
	private static final int[] EQUIPMENT = {1, 8, 9, 16, 17, 18, -1, 25, -1, 32, 33, -1, 34, 10};

	static int[] tidy(int[] base, List<RenroRoItem> equipment, List<RenroRoItem> inventory,
		Collection<RenroRoItem> additional, IntFunction<LiveChargeVariants.Variant> variants,
		IntFunction<Collection<Integer>> siblings, IntUnaryOperator baseId)
	{
		Map<String, List<Integer>> families = new LinkedHashMap<>();
		List<RenroRoItem> live = new ArrayList<>(equipment);
		live.addAll(inventory);
		live.addAll(additional);
		for (RenroRoItem item : live)
		{
			if (item == null || !item.isFuzzy())
			{
				continue;
			}
			var variant = variants.apply(item.getId());
			if (variant == null)
			{
				continue;
			}
			// Run-energy variants draw candidates from the fixed run-energy list, and other
			// variants from siblings; both keep only ids of the same family.
			Collection<Integer> ids = RunEnergyPotions.tier(variant.id) >= 0
				? RunEnergyPotions.IDS : siblings.apply(variant.id);
			List<Integer> family = new ArrayList<>();
			for (int id : ids)
			{
				var candidate = variants.apply(id);
				if (candidate != null && candidate.family.equals(variant.family))
				{
					family.add(id);
				}
			}
			// Single-member families are ignored, and the LinkedHashMap keeps families in
			// first-seen order for appending.
			if (family.size() > 1)
			{
				families.put(variant.family, family);
			}
		}
		if (families.isEmpty())
		{
			return base;
		}

		Map<Integer, String> familyByBase = new HashMap<>();
		families.forEach((family, ids) -> ids.forEach(id -> familyByBase.put(id, family)));

		Map<Integer, Integer> selectedLocations = new HashMap<>();
		Set<String> skippedFamilies = new HashSet<>();
		for (int container = 0; container < 2; container++)
		{
			List<RenroRoItem> source = container == 0 ? equipment : inventory;
			for (int slot = 0; slot < source.size(); slot++)
			{
				RenroRoItem item = source.get(slot);
				if (item == null)
				{
					continue;
				}
				int itemBase = baseId.applyAsInt(item.getId());
				String family = familyByBase.get(itemBase);
				if (family == null)
				{
					continue;
				}
				// Same position formula as LiveChargeVariants.layout; an equipment slot mapped to
				// -1 can only land on a sole candidate.
				int canonical = container == 0 ? EQUIPMENT[slot] : 4 + slot % 4 + 8 * (slot / 4);
				List<Integer> candidates = new ArrayList<>();
				for (int i = 0; i < base.length; i++)
				{
					if (family.equals(familyByBase.get(baseId.applyAsInt(base[i]))) && !selectedLocations.containsKey(i))
					{
						candidates.add(i);
					}
				}
				// With no canonical match and several or no candidates, the whole family is
				// skipped, even if other items of it were placed.
				int destination = candidates.contains(canonical) ? canonical
					: candidates.size() == 1 ? candidates.get(0) : -1;
				if (destination < 0)
				{
					skippedFamilies.add(family);
				}
				else
				{
					selectedLocations.put(destination, itemBase);
				}
			}
		}
		// Returns the original array when every family was skipped.
		if (skippedFamilies.containsAll(families.keySet()))
		{
			return base;
		}

		List<Integer> updated = new ArrayList<>();
		for (int i = 0; i < base.length; i++)
		{
			String family = familyByBase.get(baseId.applyAsInt(base[i]));
			updated.add(family != null && !skippedFamilies.contains(family)
				? selectedLocations.getOrDefault(i, -1) : base[i]);
		}
		// Trailing empties are trimmed down to 56 at most, then the list is padded to at least 56
		// and a multiple of 8; 61 entries ending in an id become 64.
		while (updated.size() > 56 && updated.get(updated.size() - 1) == -1)
		{
			updated.remove(updated.size() - 1);
		}
		while (updated.size() < 56 || updated.size() % 8 != 0)
		{
			updated.add(-1);
		}

		for (var entry : families.entrySet())
		{
			if (skippedFamilies.contains(entry.getKey()))
			{
				continue;
			}
			List<Integer> extras = new ArrayList<>(entry.getValue());
			// Appended ids run by higher run-energy tier, then more remaining, then lower id, and
			// each family is padded out to a full row.
			extras.sort(Comparator
				.comparingInt((Integer id) -> -RunEnergyPotions.tier(id))
				.thenComparingInt(id -> -variants.apply(id).remaining)
				.thenComparingInt(id -> id));
			updated.addAll(extras);
			while (updated.size() % 8 != 0)
			{
				updated.add(-1);
			}
		}
		return updated.size() > 512 ? base : updated.stream().mapToInt(Integer::intValue).toArray();
	}
}
