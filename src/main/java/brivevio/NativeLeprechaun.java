/*
 * Tracks which leprechaun storage varbits have been seen since the last reset, and decodes each
 * stored item's counter into an item-to-amount map. changed records every COUNTERS varbit an event
 * touches, either directly or through its varp. ready reports a row usable only after all its
 * varbits have been seen. withdrawals takes from the leprechaun only what accessible stock lacks.
 */
package brivevio;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.runelite.api.VarbitComposition;
import net.runelite.api.events.VarbitChanged;

final class NativeLeprechaun
{
	// Each row: item id, base varbit, then pairs of extra varbit and multiplier.
	static final int[][] COUNTERS = {
		{5341, 1435, 8357, 2}, {5343, 1436, 8358, 2}, {952, 1437, 8361, 2}, {5325, 1440, 8360, 2},
		{1925, 1441, 4731, 32, 6265, 256}, {6032, 1442, 6266, 256}, {6034, 1443, 6267, 256}, {21483, 5732},
		{6036, 6268}, {5329, 1438, 8359, 2, 1848, 0}, {5331, 1439}, {22993, 7915, 7916, 0}
	};
	/**
	 * Index 0 means nothing is stored. Other indexes select the stored item id.
	 */
	static final int[] CANS = {0, 5331, 5333, 5334, 5335, 5336, 5337, 5338, 5339, 5340, 13353};
	static final Set<Integer> IDS = Set.of(5341, 5343, 952, 5325, 1925, 6032, 6034, 21483, 6036, 5329, 7409, 5331, 5333, 5334, 5335, 5336, 5337, 5338, 5339, 5340, 13353, 22993, 22997);
	private final Set<Integer> seen = new HashSet<>();

	void reset()
	{
		seen.clear();
	}

	void changed(net.runelite.api.Client client, VarbitChanged event)
	{
		for (int[] counter : COUNTERS)
		{
			// i steps 1, 2, 4, 6 and so on, visiting the base varbit and then each extra varbit
			// while skipping multipliers. For {1925, 1441, 4731, 32, 6265, 256} it visits 1441,
			// 4731 and 6265.
			for (int i = 1; i < counter.length; i += i == 1 ? 1 : 2)
			{
				int id = counter[i];
				if (event.getVarbitId() == id)
				{
					seen.add(id);
				}
				else if (event.getVarbitId() < 0 && event.getVarpId() >= 0)
				{
					// A varp-level change counts as seen for any listed varbit stored in that
					// varp.
					VarbitComposition varbit = client.getVarbit(id);
					if (varbit != null && varbit.getIndex() == event.getVarpId())
					{
						seen.add(id);
					}
				}
			}
		}
	}

	boolean ready(int[] counter)
	{
		for (int i = 1; i < counter.length; i += i == 1 ? 1 : 2)
		{
			if (!seen.contains(counter[i]))
			{
				return false;
			}
		}
		return true;
	}

	static Map<Integer, Integer> decode(int[] counter, java.util.function.IntUnaryOperator varbit)
	{
		int item = counter[0];
		int index = varbit.applyAsInt(counter[1]);
		int amount;
		if (item == 5331)
		{
			// An index outside CANS, or index 0, yields item 0 and amount 0, which becomes an
			// empty map.
			item = index >= 0 && index < CANS.length ? CANS[index] : 0;
			amount = item == 0 ? 0 : 1;
		}
		else if (item == 22993)
		{
			amount = index == 0 ? 0 : 1;
			// Any nonzero index is one item. It is reported as 22997 when the index is 2 to 4 and
			// varbit 7916 is positive.
			item = index >= 2 && index <= 4 && varbit.applyAsInt(7916) > 0 ? 22997 : 22993;
		}
		else
		{
			// The amount is the base plus each extra times its multiplier. Example: base 10 and
			// extra 3 with multiplier 2 give 16. Rows with multiplier 0 add nothing but are still
			// required by ready.
			amount = index;
			for (int i = 2; i < counter.length; i += 2)
			{
				amount += varbit.applyAsInt(counter[i]) * counter[i + 1];
			}
			if (item == 5329 && varbit.applyAsInt(1848) == 1)
			{
				item = 7409;
			}
		}
		// Values outside 0..100,000 throw instead of being clamped.
		if (amount < 0 || amount > 100_000)
		{
			throw new IllegalStateException("Invalid leprechaun counter");
		}
		return amount > 0 ? Map.of(item, amount) : Map.of();
	}

	/**
	 * Groups the ids that decode can return for one counter row.
	 */
	static Set<Integer> family(int item)
	{
		return item == 5331 ? Set.of(5331, 5333, 5334, 5335, 5336, 5337, 5338, 5339, 5340, 13353)
			: item == 5329 ? Set.of(5329, 7409)
			: item == 22993 ? Set.of(22993, 22997)
			: Set.of(item);
	}

	static Map<Integer, Integer> withdrawals(Map<Integer, Integer> needed, NativeStock stock)
	{
		Map<Integer, Integer> result = new LinkedHashMap<>();
		needed.forEach((item, quantity) -> {
			// Takes only the shortfall, limited by what the leprechaun holds. Example: need 5,
			// accessible 2, leprechaun 10 gives 3.
			int taken = Math.min(stock.leprechaun.getOrDefault(item, 0), Math.max(0, quantity - stock.accessible(item)));
			if (taken > 0)
			{
				result.put(item, taken);
			}
		});
		return result;
	}
}
