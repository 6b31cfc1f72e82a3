/*
 * Lists the tiles from which a patch counts as approached.
 */
package brivevio;

import java.util.HashSet;
import java.util.Set;

import net.runelite.api.coords.WorldPoint;

final class FarmApproach
{
	private FarmApproach()
	{
	}

	static Set<WorldPoint> targets(WorldPoint patch)
	{
		// This patch only accepts a fixed set of approach tiles.
		if (patch.equals(new WorldPoint(2860, 3433, 0)))
		{
			return Set.of(new WorldPoint(2859, 3433, 0), new WorldPoint(2860, 3432, 0),
				new WorldPoint(2861, 3432, 0));
		}
		// Otherwise every tile within 3 in x and y on the patch's plane counts, 49 tiles including
		// the patch tile itself.
		Set<WorldPoint> result = new HashSet<>();
		for (int dx = -3; dx <= 3; dx++)
		{
			for (int dy = -3; dy <= 3; dy++)
			{
				result.add(new WorldPoint(patch.getX() + dx, patch.getY() + dy, patch.getPlane()));
			}
		}
		return result;
	}
}
