/*
 * Sorts items into families of interchangeable charge or dose variants, then plans swaps of a
 * setup's items for variants that are actually in stock. describe reads an item composition into a
 * Variant, and the planners read variants through an IntFunction lookup. plan goes through
 * equipment and then inventory slot by slot, takes the preferred stock of the same family, and
 * deducts it from its own copy of the stock so later slots can't claim it again. planAdditional
 * does the same for lone additional items but deducts nothing, and layout writes each Change's new
 * id into a copy of an id layout.
 */
package renroro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.runelite.api.ItemComposition;

final class LiveChargeVariants
{
	/**
	 * Group 1 becomes the family and group 2 the charges, so "Ring of dueling(8)" gives family
	 * "jewellery:ring of dueling" with 8 remaining; the optional " (t)" keeps that glory a family
	 * of its own.
	 */
	private static final Pattern JEWELLERY = Pattern.compile(
		"^(Ring of dueling|Games necklace|Amulet of glory(?: \\(t\\))?|Skills necklace|Combat bracelet|Ring of wealth|Burning amulet|Digsite pendant)\\s*\\((\\d+)\\)$",
		Pattern.CASE_INSENSITIVE);
	/**
	 * The lazy name group lets the optional trailing charge split off, so "Dharok's helm 75" gives
	 * base "Dharok's helm" and 75.
	 */
	private static final Pattern BARROWS = Pattern.compile(
		"^((?:Ahrim|Dharok|Guthan|Karil|Torag|Verac)'s .+?)(?: (100|75|50|25|0))?$",
		Pattern.CASE_INSENSITIVE);
	/**
	 * Takes only doses 1 to 4 in parentheses, with any spaces before them dropped from the name
	 * group.
	 */
	private static final Pattern DOSE = Pattern.compile("^(.+?)\\s*\\(([1-4])\\)$");
	/**
	 * Indexed by equipment slot and gives a layout index; a -1 entry means that slot has no layout
	 * position.
	 */
	private static final int[] EQUIPMENT_POSITIONS = {1, 8, 9, 16, 17, 18, -1, 25, -1, 32, 33, -1, 34, 10};

	/**
	 * Variants with the same family string count as interchangeable; remaining holds charges or
	 * doses, and potion flips how remaining is ranked when planning.
	 */
	static final class Variant
	{
		final int id;
		final int remaining;
		final String name;
		final String family;
		final boolean potion;

		Variant(int id, String name, String family, int remaining, boolean potion)
		{
			this.id = id;
			this.name = name;
			this.family = family;
			this.remaining = remaining;
			this.potion = potion;
		}
	}

	static Variant describe(ItemComposition composition)
	{
		// Placeholders and noted items are never variants, so only real, unnoted items take part
		// in planning.
		if (composition == null || composition.getPlaceholderTemplateId() != -1 || composition.getNote() != -1)
		{
			return null;
		}

		String name = composition.getName();
		if (name == null)
		{
			return null;
		}

		// Nine id triples come from fixed strides; for i = 0 the ids are 29004, 29031 and 29049,
		// all in family "moon:29004", with 2, 1 and 0 remaining.
		for (int i = 0; i < 9; i++)
		{
			int full = 29004 + i * 3;
			int half = 29031 + i * 2;
			int empty = 29049 + i * 3;
			int id = composition.getId();
			if (id == full || id == half || id == empty)
			{
				return new Variant(id, name, "moon:" + full, id == empty ? 0 : id == half ? 1 : 2, false);
			}
		}

		Matcher barrows = BARROWS.matcher(name);
		// Needs id below 20000 as well as a name match; with no suffix a piece counts as 100.
		if (barrows.matches() && composition.getId() < 20000)
		{
			return new Variant(composition.getId(), name,
				"barrows:" + barrows.group(1).toLowerCase(Locale.ROOT),
				barrows.group(2) == null ? 100 : Integer.parseInt(barrows.group(2)), false);
		}

		Matcher jewellery = JEWELLERY.matcher(name);
		if (jewellery.matches())
		{
			return new Variant(composition.getId(), name,
				"jewellery:" + jewellery.group(1).toLowerCase(Locale.ROOT),
				Integer.parseInt(jewellery.group(2)), false);
		}

		// Checked last, so names already matched as jewellery or barrows never land here; the
		// Drink action and the Waterskin exclusion keep other "(n)" items out, and every listed
		// run-energy id shares one family, whatever its name.
		Matcher potion = DOSE.matcher(name);
		if (potion.matches()
			&& !potion.group(1).equalsIgnoreCase("Waterskin")
			&& composition.getInventoryActions() != null
			&& Arrays.asList(composition.getInventoryActions()).contains("Drink"))
		{
			return new Variant(composition.getId(), name,
				RunEnergyPotions.tier(composition.getId()) >= 0 ? "potion:run-energy"
					: "potion:" + potion.group(1).trim().toLowerCase(Locale.ROOT),
				Integer.parseInt(potion.group(2)), true);
		}
		return null;
	}

	/**
	 * count is the only mutable field; container 0 is compared with equipment and 1 with
	 * inventory, while the planners rank container 2 separately.
	 */
	static final class Stock
	{
		final Variant variant;
		final int container;
		final int slot;
		int count;

		Stock(Variant variant, int count, int container, int slot)
		{
			this.variant = variant;
			this.count = count;
			this.container = container;
			this.slot = slot;
		}

		Stock copy()
		{
			return new Stock(variant, count, container, slot);
		}
	}

	static final class Change 
	{
		final boolean equipment;
		final int slot;
		final RenroRoItem before;
		final RenroRoItem after;

		/**
		 * The replacement keeps the original quantity and stack comparison, and takes only the
		 * variant's id and name.
		 */
		Change(boolean equipment, int slot, RenroRoItem before, Variant variant)
		{
			this.equipment = equipment;
			this.slot = slot;
			this.before = before;
			this.after = new RenroRoItem(variant.id, variant.name, before.getQuantity(), true, before.getStackCompare());
		}
	}

	// Orders ring of dueling stock by charges left, with a single charge ranked last;
	// every other family compares equal here.
	private static int duelingPreference(Stock stock)
	{
		// For rings with 1, 2 and 8 charges the keys are 9, 2 and 8, so min picks the 2-charge
		// ring.
		return stock.variant.family.equals("jewellery:ring of dueling")
			? stock.variant.remaining == 1 ? 9 : stock.variant.remaining : 0;
	}

	static List<Change> plan(List<RenroRoItem> equipment, List<RenroRoItem> inventory,
		List<Stock> inputStock, IntFunction<Variant> variants)
	{
		// Deductions are made on copies, so the caller's stock counts stay the same.
		List<Stock> stock = new ArrayList<>();
		inputStock.forEach(item -> stock.add(item.copy()));
		List<Change> changes = new ArrayList<>();

		// Equipment slots are handled before inventory slots, and earlier slots claim contested
		// stock first.
		for (int source = 0; source < 2; source++)
		{
			List<RenroRoItem> sourceItems = source == 0 ? equipment : inventory;
			for (int slot = 0; slot < sourceItems.size(); slot++)
			{
				RenroRoItem item = sourceItems.get(slot);
				if (item == null || item.getId() <= 0 || item.getQuantity() < 1)
				{
					continue;
				}
				Variant current = variants.apply(item.getId());
				// Non-potions plan only single items; a potion stack of any quantity is matched as
				// one block.
				if (current == null || !current.potion && item.getQuantity() != 1)
				{
					continue;
				}

				// Effectively final copies for the comparator lambdas.
				int sourceIndex = source;
				int slotIndex = slot;
				// Ranking order: dueling rule, higher run-energy tier, then location (same slot 0,
				// same container 1, other container 2, container 2 ranked 3), then the current id
				// outside container 2, then remaining (most doses for potions, fewest charges
				// otherwise), and last the lower id.
				Comparator<Stock> preference = Comparator
					.comparingInt(LiveChargeVariants::duelingPreference)
					.thenComparingInt(candidate -> -RunEnergyPotions.tier(candidate.variant.id))
					.thenComparingInt(candidate -> candidate.container == 2 ? 3
						: candidate.container == sourceIndex && candidate.slot == slotIndex ? 0
						: candidate.container == sourceIndex ? 1 : 2)
					.thenComparingInt(candidate -> candidate.container != 2 && candidate.variant.id == item.getId() ? 0 : 1)
					.thenComparingInt(candidate -> (current.potion ? -1 : 1) * candidate.variant.remaining)
					.thenComparingInt(candidate -> candidate.variant.id);

				// A candidate qualifies only when all stock entries of its exact id add up to the
				// item's quantity, so four doses split over stacks of 2 and 2 can fill a quantity
				// of 3.
				Stock selected = stock.stream()
					.filter(candidate -> candidate.variant.family.equals(current.family)
						&& candidate.variant.remaining > 0
						&& candidate.count > 0
						&& stock.stream()
							.filter(other -> other.variant.id == candidate.variant.id)
							.mapToLong(other -> other.count)
							.sum() >= item.getQuantity())
					.min(preference)
					.orElse(null);
				if (selected != null)
				{
					// The quantity is taken greedily from same-id entries in preference order; 3
					// taken from counts [2, 2] leaves [0, 1].
					int remaining = item.getQuantity();
					List<Stock> sameVariant = new ArrayList<>();
					for (Stock candidate : stock)
					{
						if (candidate.variant.id == selected.variant.id && candidate.count > 0)
						{
							sameVariant.add(candidate);
						}
					}
					sameVariant.sort(preference);
					for (Stock candidate : sameVariant)
					{
						int deducted = Math.min(remaining, candidate.count);
						candidate.count -= deducted;
						remaining -= deducted;
						if (remaining == 0)
						{
							break;
						}
					}
					// An unchanged fuzzy item needs no change, but an unchanged non-fuzzy item
					// still gets one with equal before and after ids.
					if (selected.variant.id != item.getId() || !item.isFuzzy())
					{
						changes.add(new Change(source == 0, slot, item, selected.variant));
					}
				}
			}
		}
		return changes;
	}

	// Picks the best stocked variant for additional items whose family appears nowhere in
	// the equipment or inventory and only once among the additional items.
	static List<Change> planAdditional(List<RenroRoItem> equipment,
		List<RenroRoItem> inventory, Map<Integer, RenroRoItem> additional,
		List<Stock> availableStock, IntFunction<Variant> variants)
	{
		List<Change> changes = new ArrayList<>();
		if (additional == null)
		{
			return changes;
		}
		// Families already present in equipment or inventory, whatever the quantity, block
		// additional items of that family.
		Set<String> represented = new HashSet<>();
		for (List<RenroRoItem> source : List.of(equipment, inventory))
		{
			for (RenroRoItem item : source)
			{
				if (item == null || item.getId() <= 0)
				{
					continue;
				}
				Variant variant = variants.apply(item.getId());
				if (variant == null)
				{
					continue;
				}
				represented.add(variant.family);
			}
		}
		Map<String, Integer> familyCount = new HashMap<>();
		for (RenroRoItem item : additional.values())
		{
			if (item == null)
			{
				continue;
			}
			Variant variant = variants.apply(item.getId());
			if (variant != null)
			{
				// Counts how many additional items fall in each family; only families counted
				// exactly once are planned.
				familyCount.merge(variant.family, 1, Integer::sum);
			}
		}

		for (RenroRoItem item : additional.values())
		{
			if (item == null)
			{
				continue;
			}
			Variant current = variants.apply(item.getId());
			if (current == null || represented.contains(current.family)
				|| familyCount.get(current.family) != 1)
			{
				continue;
			}

			// Unlike plan, container 2 ranks first here, slot position is ignored and no stock is
			// deducted.
			Stock selected = availableStock.stream()
				.filter(candidate -> candidate.count > 0 && candidate.variant.remaining > 0
					&& candidate.variant.family.equals(current.family))
				.min(Comparator.comparingInt(LiveChargeVariants::duelingPreference)
					.thenComparingInt(candidate -> candidate.container == 2 ? 0 : 1)
					.thenComparingInt(candidate -> -RunEnergyPotions.tier(candidate.variant.id))
					.thenComparingInt(candidate -> (current.potion ? -1 : 1) * candidate.variant.remaining)
					.thenComparingInt(candidate -> candidate.variant.id))
				.orElse(null);
			if (selected != null && selected.variant.id != item.getId())
			{
				// Slot -1 makes layout fall back to a unique position holding the old id.
				Change change = new Change(false, -1, item, selected.variant);
				change.after.setFuzzy(item.isFuzzy());
				changes.add(change);
			}
		}
		return changes;
	}

	// Replaces the old item IDs in the layout with the new ones. Each change uses its own
	// layout position when that still holds the old ID, otherwise the only unused position
	// holding it; with several candidates it is left alone.
	static int[] layout(int[] base, List<Change> changes)
	{
		// The clone leaves base untouched; compatibility is always judged against base, and
		// usedLocations stops two changes from taking the same index.
		int[] updated = base.clone();
		Set<Integer> usedLocations = new HashSet<>();

		for (Change change : changes)
		{
			if (change.before.getId() == change.after.getId())
			{
				continue;
			}

			// Inventory slots fill columns 4 to 7 of rows of eight: slot 5 gives 4 + 1 + 8 = 13.
			int desiredLocation = change.slot < 0 ? -1
				: change.equipment ? EQUIPMENT_POSITIONS[change.slot]
				: 4 + change.slot % 4 + 8 * (change.slot / 4);
			List<Integer> compatible = new ArrayList<>();
			for (int i = 0; i < base.length; i++)
			{
				if (base[i] == change.before.getId() && !usedLocations.contains(i))
				{
					compatible.add(i);
				}
			}
			int destination = compatible.contains(desiredLocation) ? desiredLocation
				: compatible.size() == 1 ? compatible.get(0) : -1;
			if (destination >= 0)
			{
				updated[destination] = change.after.getId();
				usedLocations.add(destination);
			}
		}

		return updated;
	}
}
