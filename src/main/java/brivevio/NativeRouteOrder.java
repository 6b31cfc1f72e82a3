/*
 * Builds a route-ordering problem from the farm planner and picks an order of stops. problem()
 * first plans the activity with no forced location order to get per-resource quotas, then plans
 * once per candidate location to learn what each stop yields toward those quotas. solve() takes
 * caller-supplied travel costs indexed by the problem's stop positions and searches over sets of
 * visited stops. It returns the cheapest order that covers the most quota, breaking ties by the
 * lexicographically smallest index sequence.
 */
package brivevio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.runelite.api.coords.WorldPoint;

final class NativeRouteOrder {
	/**
	 * Divided by 8 to leave headroom, so adding several edge costs to a path cost below INF stays
	 * within long range; edges at or above INF count as unreachable.
	 */
	static final long INF = Long.MAX_VALUE / 8;

	/**
	 * The lists are parallel: index i of locations, points and yields all describe the same stop,
	 * while quotas holds the totals wanted per resource key.
	 */
	static final class Problem {
		final List<String> locations = new ArrayList<>();
		final List<WorldPoint> points = new ArrayList<>();
		final Map<String, Integer> quotas = new TreeMap<>();
		final List<Map<String, Integer>> yields = new ArrayList<>();

		/**
		 * Built from the toString of all four collections, so problems with equal contents give
		 * equal strings.
		 */
		String signature() {
			return locations + "|" + points + "|" + quotas + "|" + yields;
		}
	}

	/**
	 * order holds indices into the Problem lists; covered is the clamped quota reached and total
	 * is the full quota sum.
	 */
	static final class Solution {
		final List<Integer> order;
		final long cost;
		final boolean exact;
		final int covered, total;

		Solution(List<Integer> order, long cost, boolean exact, int covered, int total) {
			this.order = List.copyOf(order);
			this.cost = cost;
			this.exact = exact;
			this.covered = covered;
			this.total = total;
		}
	}

	/**
	 * facts.locationOrder is changed temporarily to force each plan, and the finally block
	 * restores it even if planning throws.
	 */
	static Problem problem(String activity, NativeFarmPlanner.Facts facts) {
		Problem out = new Problem();
		List<String> saved = facts.locationOrder;
		facts.locationOrder = null;
		try {
			NativeFarmPlanner.Plan all = NativeFarmPlanner.plan(activity, facts);
			if (all.route == null)
				return out;
			// Each patch in the unrestricted plan adds 1 to its resource's quota.
			for (RoutePlan.Stop stop : all.route.stops)
				for (RoutePlan.Patch patch : stop.patches)
					out.quotas.merge(resource(patch), 1, Integer::sum);
			// LinkedHashSet keeps the rules' first-seen order and drops duplicate locations, so
			// each location is planned once and stop indices follow that order.
			Set<String> candidates = new LinkedHashSet<>();
			NativeRules.DATA.patches.forEach(p -> candidates.add(p.location));
			if (activity.equals("prayer") && facts.preferences.monasteryBerries)
				candidates.add("Ardougne Monastery");
			for (String location : candidates) {
				facts.locationOrder = List.of(location);
				NativeFarmPlanner.Plan one = NativeFarmPlanner.plan(activity, facts);
				if (one.route == null)
					continue;
				for (RoutePlan.Stop stop : one.route.stops) {
					// Only stops at the forced location that have patches count, and a location
					// with several such stops adds one entry per stop.
					if (!location.equals(stop.location) || stop.patches.isEmpty())
						continue;
					Map<String, Integer> yields = new TreeMap<>();
					// Resources that the full plan never needed are ignored, so a stop with only
					// those is dropped.
					for (RoutePlan.Patch patch : stop.patches)
						if (out.quotas.containsKey(resource(patch)))
							yields.merge(resource(patch), 1, Integer::sum);
					if (yields.isEmpty())
						continue;
					out.locations.add(location);
					// The first patch's point stands for the whole stop.
					out.points.add(stop.patches.get(0).point());
					out.yields.add(yields);
				}
			}
		} finally {
			facts.locationOrder = saved;
		}
		return out;
	}

	// Harvest-only or growing patches are counted individually; others by patch type.
	private static String resource(RoutePlan.Patch patch) {
		return patch.harvestOnly || "GROWING".equals(patch.observedState) ? patch.key : patch.type;
	}

	// Search over visited-stop sets; above 14 stops the frontier is cut to 768 states,
	// so the result is only exact for small problems.
	static Solution solve(Problem problem, long[] start, long[][] between) {
		// Visited stops are bits of a long mask, so the count must stay below 64.
		int n = problem.locations.size();
		if (n > 60)
			throw new IllegalArgumentException("Too many route stops");
		int total = problem.quotas.values().stream().mapToInt(Integer::intValue).sum();
		List<String> resources = new ArrayList<>(problem.quotas.keySet());
		int[] need = resources.stream().mapToInt(problem.quotas::get).toArray();
		int[][] yield = new int[n][need.length];
		for (int i = 0; i < n; i++)
			for (int r = 0; r < need.length; r++)
				yield[i][r] = problem.yields.get(i).getOrDefault(resources.get(r), 0);
		// With 14 stops or fewer the frontier is never trimmed, so the search covers every (set,
		// last stop) pair.
		boolean exact = n <= 14;
		Map<Key, State> frontier = new HashMap<>(), next;
		// The root state has no stop (last -1); if no edge is reachable, it stays best and the
		// order is empty.
		State best = new State(0, -1, 0, new int[need.length], null, 0);
		int bestScore = 0;
		frontier.put(new Key(0, -1), best);
		// Each depth adds exactly one stop, and the frontier keeps one state per (visited set,
		// last stop).
		for (int depth = 0; depth < n && !frontier.isEmpty(); depth++, frontier = next) {
			next = new HashMap<>();
			for (State from : frontier.values())
				for (int i = 0; i < n; i++) {
					if ((from.mask & (1L << i)) != 0)
						continue;
					long edge = from.last < 0 ? start[i] : between[from.last][i];
					if (edge < 0 || edge >= INF)
						continue;
					long cost = from.cost + edge;
					// Once full coverage is found, a path already costlier than it cannot win and
					// is skipped.
					if (bestScore == total && cost > best.cost)
						continue;
					int[] counts = from.counts.clone();
					int score = 0;
					for (int r = 0; r < counts.length; r++) {
						// Counts are clamped to need: with need 2, count 1 and yield 3 the count
						// becomes 2, so surplus never raises the score.
						counts[r] = Math.min(need[r], counts[r] + yield[i][r]);
						score += counts[r];
					}
					// A stop that adds no new coverage is never taken.
					if (score == from.score)
						continue;
					State candidate = new State(from.mask | (1L << i), i, cost, counts, from, score);
					// Best prefers a higher score, then a lower cost, then the smaller index
					// sequence.
					if (score > bestScore || score == bestScore
							&& (cost < best.cost || cost == best.cost && lexLess(candidate, best))) {
						best = candidate;
						bestScore = score;
					}
					// A state that covers everything is a finished route and is not expanded.
					if (score == total)
						continue;
					Key key = new Key(candidate.mask, i);
					State old = next.get(key);
					if (old == null || cost < old.cost || cost == old.cost && lexLess(candidate, old))
						next.put(key, candidate);
				}
			// Trimming ranks states by cost per covered unit: cost 100 with score 4 gives 25 and
			// ranks ahead of cost 60 with score 2, which gives 30; cost, mask and last break ties
			// deterministically.
			if (!exact && next.size() > 768) {
				List<State> sorted = new ArrayList<>(next.values());
				sorted.sort(Comparator.comparingDouble((State s) -> (double) s.cost / Math.max(1, s.score))
						.thenComparingLong(s -> s.cost).thenComparingLong(s -> s.mask).thenComparingInt(s -> s.last));
				next.clear();
				for (int i = 0; i < 768; i++) {
					State s = sorted.get(i);
					next.put(new Key(s.mask, s.last), s);
				}
			}
		}
		return new Solution(path(best), best.cost, exact, bestScore, total);
	}

	/**
	 * Walks previous links back to the root, whose last is -1, prepending each stop.
	 */
	private static List<Integer> path(State state) {
		LinkedList<Integer> out = new LinkedList<>();
		for (; state.last >= 0; state = state.previous)
			out.addFirst(state.last);
		return out;
	}

	/**
	 * Compares stop indices in order; when one path is a prefix of the other, the shorter one is
	 * less.
	 */
	private static boolean lexLess(State a, State b) {
		List<Integer> pa = path(a), pb = path(b);
		for (int i = 0; i < Math.min(pa.size(), pb.size()); i++)
			if (!pa.get(i).equals(pb.get(i)))
				return pa.get(i) < pb.get(i);
		return pa.size() < pb.size();
	}

	/**
	 * States with the same visited set and last stop face the same future edges, so only the
	 * cheapest is kept.
	 */
	private static final class Key {
		final long mask;
		final int last;

		Key(long mask, int last) {
			this.mask = mask;
			this.last = last;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(mask) * 31 + last;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key && ((Key) other).mask == mask && ((Key) other).last == last;
		}
	}

	private static final class State {
		final long mask;
		final long cost;
		final int last;
		final int score;
		/**
		 * Per-resource coverage clamped to need, aligned with the sorted quota keys; score is
		 * their sum.
		 */
		final int[] counts;
		final State previous;

		State(long mask, int last, long cost, int[] counts, State previous, int score) {
			this.mask = mask;
			this.last = last;
			this.cost = cost;
			this.counts = counts;
			this.previous = previous;
			this.score = score;
		}
	}
}
