/*
 * Chooses a staff that covers the most needed elements, and a pouch holding three or four item
 * types. choose keeps a configured staff if it is accessible and has charges. It switches to a
 * candidate only if that candidate covers strictly more of the base element ids, so ties keep the
 * earlier choice. fillPouch moves chosen needs into the pouch by removing them from the caller's
 * map and adds the pouch as a need.
 */
package brivevio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

final class NativeMagicPlan
{
	final int weapon;
	final int pouchId;
	final int capacity;

	NativeMagicPlan(int weapon, NativeStock stock)
	{
		this.weapon = weapon;
		// The first accessible id in this order wins. 27281 and 27509 hold four types, the others
		// three, and no pouch gives capacity 0.
		this.pouchId = List.of(27281, 27509, 12791, 24416).stream().filter(id -> stock.accessible(id) > 0).findFirst().orElse(0);
		this.capacity = pouchId == 0 ? 0 : pouchId == 27281 || pouchId == 27509 ? 4 : 3;
	}

	static NativeMagicPlan choose(int configured, int level, int highestTier, NativeStock stock,
		Map<Integer, List<Integer>> charges)
	{
		// A configured id with no charge entry yields weapon 0 instead of a fallback.
		if (configured > 0 && !charges.containsKey(configured))
		{
			return new NativeMagicPlan(0, stock); // Never substitute an ineligible explicit choice.
		}
		// Tier 2 drops 556 from the elements scored.
		Set<Integer> base = highestTier == 2 ? Set.of(554, 555, 557) : Set.of(554, 555, 556, 557);
		int best = stock.accessible(configured) > 0 && charges.containsKey(configured) ? configured : 0;
		int coverage = coverage(best, base, charges);
		List<Integer> candidates = new ArrayList<>(List.of(1381, 1383, 1385, 1387));
		if (level >= 60)
		{
			// 30634 is considered only at level 60 or higher, after the four base candidates.
			candidates.add(30634);
		}
		for (int item : candidates)
		{
			if (stock.accessible(item) <= 0 || !charges.containsKey(item))
			{
				continue;
			}
			int score = coverage(item, base, charges);
			if (score > coverage)
			{
				best = item;
				coverage = score;
			}
		}
		return new NativeMagicPlan(best, stock);
	}

	private static int coverage(int staff, Set<Integer> elements, Map<Integer, List<Integer>> charges)
	{
		return (int) charges.getOrDefault(staff, List.of()).stream().filter(elements::contains).count();
	}

	Map<Integer, Integer> fillPouch(Map<Integer, Integer> needs, Map<Integer, Integer> anima, IntPredicate available)
	{
		Map<Integer, Integer> result = new LinkedHashMap<>();
		if (capacity == 0)
		{
			return result;
		}
		List<Integer> candidates = new ArrayList<>();
		for (int item : needs.keySet())
		{
			if (available.test(item))
			{
				candidates.add(item);
			}
		}
		// Anima items go first, then items by ascending id, so what fits under the capacity is
		// deterministic.
		candidates.sort(Comparator.comparingInt((Integer item) -> anima.containsKey(item) ? 0 : 1).thenComparingInt(item -> item));
		for (int item : candidates)
		{
			if (result.size() < capacity)
			{
				// Chosen items leave needs. Items past the capacity stay there.
				result.put(item, needs.remove(item));
			}
		}
		if (!result.isEmpty())
		{
			// One pouch is needed only if something went into it.
			needs.put(pouchId, 1);
		}
		return result;
	}
}
