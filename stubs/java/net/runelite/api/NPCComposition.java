/* Stand-in of the host's API for this project: an NPC's definition. */
package net.runelite.api;

public interface NPCComposition
{
	int getId();
}
