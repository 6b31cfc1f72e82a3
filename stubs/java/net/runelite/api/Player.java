/* Stand-in of the host's API for this project: a player in the scene. */
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public interface Player
{
	String getName();

	WorldPoint getWorldLocation();
}
