/* Stand-in of the path plug-in's transport for this project: a teleport usable from anywhere to one
 * tile, with the items it takes and the varbit requirements that limit it. */
package shortestpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import net.runelite.api.coords.WorldPoint;

public class Transport
{
	/** Staff id to the rune ids it stands for, offered wherever those runes are needed. */
	static final Map<Integer, List<Integer>> STAVES = Map.of(1381, List.of(556), 1383, List.of(555),
		1385, List.of(557), 1387, List.of(554));

	@Getter
	private final String displayInfo;
	final WorldPoint destination;
	/** One requirement per entry: the quantity, then the item ids any one of which meets it. */
	final List<int[]> items;
	/** Consumable items are spent by each use. */
	final boolean consumable;
	@Getter
	private Set<VarRequirement> varRequirements;

	Transport(String displayInfo, WorldPoint destination, boolean consumable, Set<VarRequirement> varRequirements,
		int[]... items)
	{
		this.displayInfo = displayInfo;
		this.destination = destination;
		this.consumable = consumable;
		this.varRequirements = varRequirements;
		this.items = List.of(items);
	}

	List<Integer> ids(int[] need)
	{
		List<Integer> result = new ArrayList<>();
		for (int i = 1; i < need.length; i++)
		{
			result.add(need[i]);
		}
		return result;
	}

	List<Integer> staves(int[] need)
	{
		List<Integer> result = new ArrayList<>();
		STAVES.forEach((staff, runes) ->
		{
			if (ids(need).stream().anyMatch(runes::contains))
			{
				result.add(staff);
			}
		});
		return result;
	}

	/** Every requirement needs its quantity of one item, or one staff standing for its rune. */
	boolean affordable(Map<Integer, Integer> owned)
	{
		return items.stream().allMatch(need -> ids(need).stream().anyMatch(id -> owned.getOrDefault(id, 0) >= need[0])
			|| staves(need).stream().anyMatch(staff -> owned.getOrDefault(staff, 0) >= 1));
	}

	/**
	 * The transport as supply planning reads it; a varbit SMALLER requirement is the daily limit
	 * of its uses.
	 */
	Map<String, Object> describe(Set<VarRequirement> requirements)
	{
		List<Object> alternatives = new ArrayList<>();
		for (int[] need : items)
		{
			alternatives.add(List.of(Map.of("quantity", need[0], "items", ids(need), "staves", staves(need),
				"offhands", List.of())));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("requirements", alternatives);
		result.put("consumable", consumable);
		for (VarRequirement requirement : requirements)
		{
			if (requirement.getCheckType() == VarRequirement.CheckType.SMALLER)
			{
				result.put("dailyVarbit", requirement.getId());
				result.put("dailyLimit", requirement.getValue());
			}
		}
		return result;
	}
}
