/*
 * Turns each nearby bird house's varp value and its time-tracking timer into a progress
 * observation keyed by the patch key. read keeps only patches that match a SPACES entry and lie
 * within 25 tiles on plane 0. describe then maps a stage and the stored timer to the next action.
 */
package brivevio;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.config.ConfigManager;

final class BirdHouseReader
{
	static final int DURATION = 3_000;
	/**
	 * Each row holds a varp, an object id, x and y; valid needs all four to match a single row.
	 */
	private static final int[][] SPACES =
	{
		{1626, 30565, 3677, 3882},
		{1627, 30566, 3679, 3815},
		{1628, 30567, 3768, 3761},
		{1629, 30568, 3763, 3755}
	};

	static boolean valid(RoutePlan.Patch patch)
	{
		for (int[] space : SPACES)
		{
			if (patch.varp == space[0] && patch.objectId == space[1]
				&& patch.x == space[2] && patch.y == space[3]
				&& patch.plane == 0
				&& patch.region == patch.point().getRegionID()
				&& ("birdhouse." + patch.varp).equals(patch.key))
			{
				return true;
			}
		}
		return false;
	}

	static void read(Client client, ConfigManager configManager, List<RoutePlan.Patch> patches,
		Map<String, RunProgress.Observation> live)
	{
		if (patches.stream().noneMatch(patch -> "BIRDHOUSE".equals(patch.type)))
		{
			return;
		}
		WorldPoint player = client.getLocalPlayer().getWorldLocation();
		if (client.isInInstancedRegion())
		{
			return;
		}
		long now = Instant.now().getEpochSecond();
		for (RoutePlan.Patch patch : patches)
		{
			if (!"BIRDHOUSE".equals(patch.type) || !valid(patch)
				|| player.getPlane() != 0 || player.distanceTo(patch.point()) > 25)
			{
				continue;
			}
			int stage = client.getVarpValue(patch.varp);
			String timer = configManager.getRSProfileConfiguration(
				"timetracking", "birdhouse." + patch.varp);
			RunProgress.Observation observation = describe(stage, timer, now);
			if (observation != null)
			{
				live.put(patch.key, observation);
			}
		}
	}

	static RunProgress.Observation describe(int stage, String raw, long now)
	{
		if (stage < 0 || stage > 27)
		{
			return null;
		}
		if (stage == 0)
		{
			return observation(false, "Build birdhouse", PatchAction.BUILD_HOUSE);
		}
		// Stages that are not a multiple of 3 ask for seeds; multiples of 3 up to 27 are decided
		// by the timer below.
		if (stage % 3 != 0)
		{
			return observation(false, "Add seeds", PatchAction.SEED_HOUSE);
		}
		try
		{
			String[] parts = raw == null ? new String[0] : raw.split(":");
			// The timer must be "stage:epochSeconds" with the same stage. For example, stage 6
			// with "6:1000" and now 3500 gives Seeded, while now 4000 reaches 1000 + DURATION and
			// gives Empty and rebuild.
			if (parts.length == 2 && Integer.parseInt(parts[0]) == stage)
			{
				long plantedAt = Long.parseLong(parts[1]);
				if (plantedAt > 0 && plantedAt <= now)
				{
					if (now < plantedAt + DURATION)
					{
						return observation(true, "Seeded", PatchAction.DONE);
					}
					return observation(false, "Empty and rebuild", PatchAction.EMPTY_HOUSE);
				}
			}
		}
		catch (NumberFormatException ignored)
		{
		}
		// A missing, malformed, future or mismatched timer falls through to waiting.
		return observation(false, "Waiting for birdhouse timer", PatchAction.INSPECT);
	}

	private static RunProgress.Observation observation(boolean actionDone, String text, PatchAction action)
	{
		return new RunProgress.Observation(actionDone, actionDone, text, action, -1, "");
	}
}
