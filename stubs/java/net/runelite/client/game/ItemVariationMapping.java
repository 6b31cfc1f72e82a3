/* Stand-in of the host's game data for this project: the base item of an item's charge and dose variations, from a small table of its own. */
package net.runelite.client.game;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ItemVariationMapping
{
	// Each row holds the variations of one item, its base first.
	private static final int[][] VARIATIONS = {
		{3008, 3010, 3012, 3014}, // energy potion (4) to (1)
		{3016, 3018, 3020, 3022}, // super energy (4) to (1)
		{12625, 12627, 12629, 12631}, // stamina potion (4) to (1)
		{2434, 139, 141, 143}, // prayer potion (4) to (1)
		{3024, 3026, 3028, 3030}, // super restore (4) to (1)
		{2552, 2554, 2556, 2558, 2560, 2562, 2564, 2566}, // ring of dueling (8) to (1)
		{3853, 3855, 3857, 3859, 3861, 3863, 3865, 3867}, // games necklace (8) to (1)
		{11978, 11976, 1712, 1710, 1708, 1706, 1704}, // amulet of glory (6) to uncharged
		{11968, 11970, 11105, 11107, 11109, 11111, 11113}, // skills necklace (6) to uncharged
		{5340, 5339, 5338, 5337, 5336, 5335, 5334, 5333, 5331}, // watering can (8) to empty
	};

	private static final Map<Integer, Integer> BASE = new HashMap<>();
	private static final Map<Integer, List<Integer>> BY_BASE = new HashMap<>();

	static
	{
		for (int[] row : VARIATIONS)
		{
			for (int id : row)
			{
				BASE.put(id, row[0]);
			}
			BY_BASE.put(row[0], Arrays.stream(row).boxed().collect(Collectors.toList()));
		}
	}

	private ItemVariationMapping()
	{
	}

	/** The base item of the item's variations; an item without variations maps to itself. */
	public static int map(int itemId)
	{
		return BASE.getOrDefault(itemId, itemId);
	}

	/** The items whose base this is, the base first; any other item has only itself. */
	public static Collection<Integer> getVariations(int baseId)
	{
		return BY_BASE.getOrDefault(baseId, List.of(baseId));
	}
}
