/*
 * Groups items that differ only in charges or doses, so a fuzzy setup entry accepts any member of
 * its group: map gives a group's base id (its first member), getVariations a base id's members.
 * Items outside every group are their own base and only variation. INVERTED_WORN_ITEMS maps an
 * item's bank id to the different id it has while worn.
 */
package renroro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RenroRoVariationMapping
{
	/**
	 * Each list starts with its base id: ring of dueling (8) to (1), games necklace (8) to (1),
	 * amulet of glory (4) to (1), then stamina, super energy and energy potions (4) to (1).
	 */
	private static final List<List<Integer>> GROUPS = List.of(
		List.of(2552, 2554, 2556, 2558, 2560, 2562, 2564, 2566),
		List.of(3853, 3855, 3857, 3859, 3861, 3863, 3865, 3867),
		List.of(1712, 1710, 1708, 1706),
		List.of(12625, 12627, 12629, 12631),
		List.of(3016, 3018, 3020, 3022),
		List.of(3008, 3010, 3012, 3014));

	/** Max cape. */
	public static final Map<Integer, Integer> INVERTED_WORN_ITEMS = Map.of(13280, 13342);

	private static final Map<Integer, List<Integer>> BY_ITEM = new HashMap<>();

	static
	{
		GROUPS.forEach(group -> group.forEach(id -> BY_ITEM.put(id, group)));
	}

	private RenroRoVariationMapping()
	{
	}

	public static int map(int itemId)
	{
		List<Integer> group = BY_ITEM.get(itemId);
		return group == null ? itemId : group.get(0);
	}

	/**
	 * The members of the group whose base id this is; any other id has only itself.
	 */
	public static List<Integer> getVariations(int baseId)
	{
		List<Integer> group = BY_ITEM.get(baseId);
		return group != null && group.get(0) == baseId ? group : List.of(baseId);
	}
}
