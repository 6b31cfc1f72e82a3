/* Stand-in of the host's time-tracking farming data for this project: the kinds of patch and the plain varbit encoding they share. */
package net.runelite.client.plugins.timetracking.farming;

public enum PatchImplementation
{
	HERB(false),
	FLOWER(false),
	ALLOTMENT(false),
	BUSH(true),
	TREE(true),
	FRUIT_TREE(true),
	HARDWOOD_TREE(true),
	CALQUAT(true),
	CRYSTAL_TREE(true),
	CACTUS(true),
	CELASTRUS(true),
	REDWOOD(true),
	HESPORI(false);

	// Values below this are weeds
	private static final int FIRST_CROP = 4;
	// Values each produce owns, and within them values each crop state owns
	private static final int PER_PRODUCE = 100;
	private static final int PER_STATE = 20;
	// Crop state by its place in a produce's values
	private static final CropState[] STATES = {CropState.GROWING, CropState.DISEASED, CropState.DEAD, CropState.HARVESTABLE, CropState.EMPTY};

	private final boolean healthCheckRequired;

	PatchImplementation(boolean healthCheckRequired)
	{
		this.healthCheckRequired = healthCheckRequired;
	}

	/** Whether a fully grown crop needs a health check before it can be harvested. */
	public boolean isHealthCheckRequired()
	{
		return healthCheckRequired;
	}

	/**
	 * Decodes a patch varbit value. 0 to 3 are weeds at stage 3 - value, so 0 is fully weeded and
	 * 3 is raked. From 4, the produce of this implementation, in the order Produce declares them,
	 * own 100 values each: value = 4 + 100 * index + 20 * state + stage, where state is 0 growing,
	 * 1 diseased, 2 dead, 3 harvestable and 4 empty. Growing, diseased and dead stages stay below
	 * the produce's stage count, harvestable and empty ones (harvests left) below 20. Any other
	 * value gives null.
	 */
	public PatchState forVarbitValue(int value)
	{
		if (value < 0)
		{
			return null;
		}
		if (value < FIRST_CROP)
		{
			return new PatchState(Produce.WEEDS, CropState.GROWING, FIRST_CROP - 1 - value);
		}
		int index = (value - FIRST_CROP) / PER_PRODUCE;
		int state = (value - FIRST_CROP) % PER_PRODUCE / PER_STATE;
		int stage = (value - FIRST_CROP) % PER_STATE;
		for (Produce produce : Produce.values())
		{
			if (produce.getPatchImplementation() != this || index-- > 0)
			{
				continue;
			}
			if (state >= 3 || stage < produce.getStages())
			{
				return new PatchState(produce, STATES[state], stage);
			}
			return null;
		}
		return null;
	}
}
