/*
 * Maps an activity mode string to a fixed label and a block of nine target tiles. forMode is the
 * only way to build one: each case passes a centre coordinate and plane, and the private
 * constructor expands that centre into the surrounding square, so a route can treat any of those
 * tiles as arrival.
 */
package brivevio;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.coords.WorldPoint;

final class ActivityDestination
{
	final String label;
	final List<WorldPoint> targets;

	/**
	 * Targets hold the centre plus its eight neighbours. For example, centre (2525, 3852, 0) gives
	 * x 2524 to 2526 and y 3851 to 3853, and List.copyOf makes the list unmodifiable.
	 */
	private ActivityDestination(String label, int x, int y, int plane)
	{
		this.label = label;
		List<WorldPoint> cells = new ArrayList<>();
		for (int dx = -1; dx <= 1; dx++)
		{
			for (int dy = -1; dy <= 1; dy++)
			{
				cells.add(new WorldPoint(x + dx, y + dy, plane));
			}
		}
		this.targets = List.copyOf(cells);
	}

	static ActivityDestination forMode(String mode)
	{
		switch (mode)
		{
			case "miscellania":
				return new ActivityDestination("approval patches; rake flax/herbs until 100%", 2525, 3852, 0);
			case "miscellania-collection":
				return new ActivityDestination("Advisor Ghrim (upstairs); collect resources, top up coffers and check workers", 2499, 3857, 1);
			case "tears":
				return new ActivityDestination("Juna", 3252, 9517, 2);
			case "zaff":
				return new ActivityDestination("Zaff's shop battlestaff barrel", 3201, 3437, 0);
			case "hespori":
				return new ActivityDestination("Hespori cave entrance; check supplies before entering", 1231, 3728, 0);
			case "hespori-anima":
				return new ActivityDestination("anima patch; clear only a dead plant, rake if needed, then plant Iasor", 1231, 3722, 0);
			case "hespori-vault":
				return new ActivityDestination("seed vault; withdraw the planned Iasor seed", 1244, 3739, 0);
			case "hespori-bank":
				return new ActivityDestination("Guild bank; collect the missing Hespori supplies", 1253, 3741, 0);
			// An unrecognised mode throws, so callers must pass one of the strings above.
			default:
				throw new IllegalArgumentException("Unknown activity: " + mode);
		}
	}
}
