/* Stand-in of the host's API for this project: the loaded scene. */
package net.runelite.api;

public interface Scene
{
	/** Tiles by plane, then scene x, then scene y; entries may be null. */
	Tile[][][] getTiles();
}
