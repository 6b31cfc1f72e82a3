/* Stand-in of the host's API for this project: an int-to-int enum of the game. */
package net.runelite.api;

public interface EnumComposition
{
	int getIntValue(int key);
}
