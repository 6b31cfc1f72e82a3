/* Stand-in of the host's time-tracking farming data for this project: one patch of a region, read through the varbit it is drawn from. */
package net.runelite.client.plugins.timetracking.farming;

public final class FarmingPatch
{
	private final String name;
	private final int varbit;
	private final PatchImplementation implementation;
	private final int farmer;
	// Set when the patch is added to its region
	int regionID;

	/** farmer is the id of the gardener paid to look after or clear the patch, -1 when there is none. */
	FarmingPatch(String name, int varbit, PatchImplementation implementation, int farmer)
	{
		this.name = name;
		this.varbit = varbit;
		this.implementation = implementation;
		this.farmer = farmer;
	}

	FarmingPatch(String name, int varbit, PatchImplementation implementation)
	{
		this(name, varbit, implementation, -1);
	}

	/** Tells patches of one kind in a region apart ("North", "South"); empty for a region's only one. */
	public String getName()
	{
		return name;
	}

	public int getVarbit()
	{
		return varbit;
	}

	public PatchImplementation getImplementation()
	{
		return implementation;
	}

	public int getFarmer()
	{
		return farmer;
	}
}
