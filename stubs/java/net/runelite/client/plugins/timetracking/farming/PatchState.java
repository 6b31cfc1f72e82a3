/* Stand-in of the host's time-tracking farming data for this project: one decoded patch varbit value. */
package net.runelite.client.plugins.timetracking.farming;

public final class PatchState
{
	private final Produce produce;
	private final CropState cropState;
	private final int stage;

	PatchState(Produce produce, CropState cropState, int stage)
	{
		this.produce = produce;
		this.cropState = cropState;
		this.stage = stage;
	}

	public Produce getProduce()
	{
		return produce;
	}

	public CropState getCropState()
	{
		return cropState;
	}

	/** The growth stage, or for a harvestable or empty patch the number the value carries (harvests left). */
	public int getStage()
	{
		return stage;
	}
}
