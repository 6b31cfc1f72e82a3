/* Stand-in of the host's API for this project: a scene object's definition. */
package net.runelite.api;

public interface ObjectComposition
{
	String[] getActions();

	/** The varbit that picks the impostor, or -1. */
	int getVarbitId();

	/** The varp that picks the impostor, or -1. */
	int getVarPlayerId();

	/** The ids this object may show as, or null when it has no impostors. */
	int[] getImpostorIds();

	/** The definition the object shows as now. */
	ObjectComposition getImpostor();
}
