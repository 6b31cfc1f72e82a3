/* Stand-in of the host's API for this project: one scene tile. */
package net.runelite.api;

public interface Tile
{
	/** The objects on the tile; entries may be null. */
	GameObject[] getGameObjects();
}
