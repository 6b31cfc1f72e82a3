/* Stand-in of the host's time-tracking farming data for this project: what FarmingTracker.predictPatch expects of a patch now. */
package net.runelite.client.plugins.timetracking.farming;

public final class PatchPrediction
{
	private final Produce produce;
	private final CropState cropState;
	private final long doneEstimate;

	PatchPrediction(Produce produce, CropState cropState, long doneEstimate)
	{
		this.produce = produce;
		this.cropState = cropState;
		this.doneEstimate = doneEstimate;
	}

	public Produce getProduce()
	{
		return produce;
	}

	/** The state last recorded for the patch. */
	public CropState getCropState()
	{
		return cropState;
	}

	/** Epoch second at which a growing crop reaches its last stage; 0 when nothing is growing. */
	public long getDoneEstimate()
	{
		return doneEstimate;
	}
}
