/* Stand-in of the host's API for this project: the loaded world around the player. */
package net.runelite.api;

public interface WorldView
{
	boolean isInstance();

	int getPlane();

	/** World x of scene x 0. */
	int getBaseX();

	/** World y of scene y 0. */
	int getBaseY();

	Scene getScene();

	Iterable<NPC> npcs();
}
