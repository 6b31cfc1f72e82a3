/* Stand-in of the host's API for this project: a varbit's definition. */
package net.runelite.api;

public interface VarbitComposition
{
	/** The varp the varbit is stored in. */
	int getIndex();
}
