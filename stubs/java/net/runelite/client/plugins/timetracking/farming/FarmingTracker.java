/*
 * Stand-in of the host's time-tracking farming data for this project: records the patch varbits
 * of the region the player stands in and the four bird house varps in the RuneScape profile, as
 * "<region>.<varbit>" and "birdhouse.<varp>" = "value:epochSeconds" in group "timetracking", and
 * predicts a patch from its record.
 */
package net.runelite.client.plugins.timetracking.farming;

import java.time.Instant;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.client.config.ConfigManager;

@Singleton
public class FarmingTracker
{
	private static final String CONFIG_GROUP = "timetracking";
	private static final Pattern COMPOST = Pattern.compile("You treat the (.+) with (compost|supercompost|ultracompost)\\.");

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
			// A crop that gives way to weeds or bare soil takes its compost with it
			if (stored != null && value < 4 && Integer.parseInt(stored.split(":")[0]) >= 4)
			{
				configManager.unsetRSProfileConfiguration(CONFIG_GROUP, key + ".compost");
			}
			configManager.setRSProfileConfiguration(CONFIG_GROUP, key, value + ":" + now);
		}
	}

	/**
	 * Records the compost that a game message says a patch of the player's region was treated
	 * with, as "<region>.<varbit>.compost". The patch is the one whose kind the message names
	 * (the longest name, so a fruit tree patch is no tree patch), an untreated one first.
	 */
	public void updateCompost(String message)
	{
		Matcher matcher = COMPOST.matcher(message);
		Player player = client.getLocalPlayer();
		if (!matcher.matches() || player == null || client.isInInstancedRegion())
		{
			return;
		}
		String named = matcher.group(1).toLowerCase(Locale.ROOT);
		String best = null;
		int length = 0;
		boolean bestUntreated = false;
		for (FarmingRegion region : farmingWorld.getRegionsForLocation(player.getWorldLocation()))
		{
			for (FarmingPatch patch : region.getPatches())
			{
				String kind = patch.getImplementation().name().toLowerCase(Locale.ROOT).replace('_', ' ');
				String key = region.getRegionID() + "." + patch.getVarbit() + ".compost";
				boolean untreated = configManager.getRSProfileConfiguration(CONFIG_GROUP, key) == null;
				if (named.contains(kind) && (kind.length() > length || kind.length() == length && untreated && !bestUntreated))
				{
					best = key;
					length = kind.length();
					bestUntreated = untreated;
				}
			}
		}
		if (best != null)
		{
			configManager.setRSProfileConfiguration(CONFIG_GROUP, best, matcher.group(2).toUpperCase(Locale.ROOT));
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
