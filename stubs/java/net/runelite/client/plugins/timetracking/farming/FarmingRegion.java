/* Stand-in of the host's time-tracking farming data for this project: the patches of one 64 by 64 tile map region. */
package net.runelite.client.plugins.timetracking.farming;

public final class FarmingRegion
{
	private final int regionID;
	private final FarmingPatch[] patches;

	FarmingRegion(int regionID, FarmingPatch... patches)
	{
		this.regionID = regionID;
		this.patches = patches;
		for (FarmingPatch patch : patches)
		{
			patch.regionID = regionID;
		}
	}

	public int getRegionID()
	{
		return regionID;
	}

	public FarmingPatch[] getPatches()
	{
		return patches;
	}
}
