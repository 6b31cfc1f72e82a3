/*
 * Stand-in of the host's time-tracking farming data for this project: records the patch varbits
 * of the region the player stands in and the four bird house varps in the RuneScape profile, as
 * "<region>.<varbit>" and "birdhouse.<varp>" = "value:epochSeconds" in group "timetracking", and
 * predicts a patch from its record.
 */
package net.runelite.client.plugins.timetracking.farming;

import java.time.Instant;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.client.config.ConfigManager;

@Singleton
public class FarmingTracker
{
	private static final String CONFIG_GROUP = "timetracking";

	private final Client client;
	private final ConfigManager configManager;
	private final FarmingWorld farmingWorld = new FarmingWorld();

	@Inject
	FarmingTracker(Client client, ConfigManager configManager)
	{
		this.client = client;
		this.configManager = configManager;
	}

	/** Stores every watched value that differs from its record, stamped with the current time. */
	public void updateData()
	{
		long now = Instant.now().getEpochSecond();
		Player player = client.getLocalPlayer();
		// Region ids mean nothing inside an instance
		if (player != null && !client.isInInstancedRegion())
		{
			for (FarmingRegion region : farmingWorld.getRegionsForLocation(player.getWorldLocation()))
			{
				for (FarmingPatch patch : region.getPatches())
				{
					record(region.getRegionID() + "." + patch.getVarbit(), client.getVarbitValue(patch.getVarbit()), now);
				}
			}
		}
		for (int varp = 1626; varp <= 1629; varp++)
		{
			record("birdhouse." + varp, client.getVarpValue(varp), now);
		}
	}

	private void record(String key, int value, long now)
	{
		String stored = configManager.getRSProfileConfiguration(CONFIG_GROUP, key);
		if (stored == null || !stored.startsWith(value + ":"))
		{
			configManager.setRSProfileConfiguration(CONFIG_GROUP, key, value + ":" + now);
		}
	}

	/**
	 * The patch as last recorded, with the time a growing crop reaches its last stage at the
	 * produce's pace; null when nothing readable is recorded.
	 */
	public PatchPrediction predictPatch(FarmingPatch patch)
	{
		String stored = configManager.getRSProfileConfiguration(CONFIG_GROUP, patch.regionID + "." + patch.getVarbit());
		String[] parts = stored == null ? new String[0] : stored.split(":");
		PatchState state;
		long recorded;
		try
		{
			if (parts.length != 2)
			{
				return null;
			}
			state = patch.getImplementation().forVarbitValue(Integer.parseInt(parts[0]));
			recorded = Long.parseLong(parts[1]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		if (state == null)
		{
			return null;
		}
		Produce produce = state.getProduce();
		long done = 0;
		if (state.getCropState() == CropState.GROWING && produce != Produce.WEEDS)
		{
			done = recorded + Math.max(0, produce.getStages() - 1 - state.getStage()) * produce.getMinutesPerStage() * 60L;
		}
		return new PatchPrediction(produce, state.getCropState(), done);
	}
}
