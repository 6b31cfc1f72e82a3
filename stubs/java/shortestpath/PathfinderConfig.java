/* Stand-in of the path plug-in's pathfinder config for this project: holds its own small table of
 * teleports to the farming locations and routes by tile distance, walking or taking one teleport. */
package shortestpath;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.runelite.api.coords.WorldPoint;

public class PathfinderConfig
{
	/** Ticks a teleport takes, added to the walk from where it lands. */
	private static final int TELEPORT_COST = 5;
	private static final int LAW = 563, AIR = 556, WATER = 555, EARTH = 557, FIRE = 554;

	static final class Route
	{
		final Transport transport;
		final Set<VarRequirement> requirements;
		final WorldPoint end;
		final int cost;

		Route(Transport transport, Set<VarRequirement> requirements, WorldPoint end, int cost)
		{
			this.transport = transport;
			this.requirements = requirements;
			this.end = end;
			this.cost = cost;
		}
	}

	private final Transport[] allTransports = {
		new Transport("Varrock Teleport", new WorldPoint(3212, 3424, 0), true, Set.of(),
			new int[] {1, LAW}, new int[] {3, AIR}, new int[] {1, FIRE}),
		new Transport("Lumbridge Teleport", new WorldPoint(3222, 3218, 0), true, Set.of(),
			new int[] {1, LAW}, new int[] {3, AIR}, new int[] {1, EARTH}),
		new Transport("Falador Teleport", new WorldPoint(2965, 3378, 0), true, Set.of(),
			new int[] {1, LAW}, new int[] {3, AIR}, new int[] {1, WATER}),
		new Transport("Camelot Teleport", new WorldPoint(2757, 3477, 0), true, Set.of(),
			new int[] {1, LAW}, new int[] {5, AIR}),
		new Transport("Ardougne Teleport", new WorldPoint(2661, 3300, 0), true, Set.of(),
			new int[] {2, LAW}, new int[] {2, WATER}),
		new Transport("Varrock teleport tablet", new WorldPoint(3212, 3424, 0), true, Set.of(), new int[] {1, 8007}),
		new Transport("Lumbridge teleport tablet", new WorldPoint(3222, 3218, 0), true, Set.of(), new int[] {1, 8008}),
		new Transport("Falador teleport tablet", new WorldPoint(2965, 3378, 0), true, Set.of(), new int[] {1, 8009}),
		new Transport("Camelot teleport tablet", new WorldPoint(2757, 3477, 0), true, Set.of(), new int[] {1, 8010}),
		new Transport("Ardougne teleport tablet", new WorldPoint(2661, 3300, 0), true, Set.of(), new int[] {1, 8011}),
		new Transport("Ectophial: Ectofuntus", new WorldPoint(3660, 3522, 0), false, Set.of(),
			new int[] {1, 4251}),
		new Transport("Skills necklace: Farming Guild", new WorldPoint(1248, 3719, 0), false, Set.of(),
			new int[] {1, 11111, 11109, 11107, 11105, 11970, 11968}),
		// Cloaks 2 and 3 allow 3 and 5 farm teleports a day, counted by varbit 6069; cloak 4 has no limit.
		new Transport("Ardougne cloak: Ardougne Farm", new WorldPoint(2673, 3375, 0), false,
			Set.of(VarRequirement.varbit(6069, 3, VarRequirement.CheckType.SMALLER)), new int[] {1, 13122}),
		new Transport("Ardougne cloak: Ardougne Farm", new WorldPoint(2673, 3375, 0), false,
			Set.of(VarRequirement.varbit(6069, 5, VarRequirement.CheckType.SMALLER)), new int[] {1, 13123}),
		new Transport("Ardougne cloak: Ardougne Farm", new WorldPoint(2673, 3375, 0), false, Set.of(),
			new int[] {1, 13124}),
	};
	/** The requirements of each transport as the last refresh found them; routing reads only these. */
	private final Map<Transport, Set<VarRequirement>> active = new LinkedHashMap<>();

	PathfinderConfig()
	{
		refresh();
	}

	public void refresh()
	{
		active.clear();
		for (Transport transport : allTransports)
		{
			active.put(transport, Set.copyOf(transport.getVarRequirements()));
		}
	}

	Set<Integer> itemIds()
	{
		Set<Integer> result = new HashSet<>();
		for (Transport transport : allTransports)
		{
			for (int[] need : transport.items)
			{
				result.addAll(transport.ids(need));
				result.addAll(transport.staves(need));
			}
		}
		return result;
	}

	/**
	 * Walking always reaches the nearest target tile; a teleport the owned items afford and the
	 * variable values allow is taken when it costs less. Null when there is no target tile.
	 */
	Route route(WorldPoint start, Collection<WorldPoint> targets, Map<Integer, Integer> owned,
		Map<Integer, Integer> values)
	{
		WorldPoint end = nearest(start, targets);
		if (end == null)
		{
			return null;
		}
		Route best = new Route(null, Set.of(), end, distance(start, end));
		for (Map.Entry<Transport, Set<VarRequirement>> entry : active.entrySet())
		{
			Transport transport = entry.getKey();
			if (!transport.affordable(owned) || !entry.getValue().stream().allMatch(requirement -> requirement.met(values)))
			{
				continue;
			}
			WorldPoint landing = nearest(transport.destination, targets);
			int cost = TELEPORT_COST + distance(transport.destination, landing);
			if (cost < best.cost)
			{
				best = new Route(transport, entry.getValue(), landing, cost);
			}
		}
		return best;
	}

	private static WorldPoint nearest(WorldPoint from, Collection<WorldPoint> targets)
	{
		WorldPoint result = null;
		for (WorldPoint target : targets)
		{
			if (result == null || distance(from, target) < distance(from, result))
			{
				result = target;
			}
		}
		return result;
	}

	/** Tiles along the longer axis, plus one per plane changed. */
	private static int distance(WorldPoint a, WorldPoint b)
	{
		return Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()))
			+ Math.abs(a.getPlane() - b.getPlane());
	}
}
