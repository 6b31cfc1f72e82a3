/*
 * Classifies readings of varbit 7911 at the anima patch and checks the time-tracking record for a
 * recently planted Hespori. due and alive split the values 0 to 34 so that no value is in both
 * sets. read returns null away from the patch or for values in neither set, so callers can treat
 * null as no reading.
 */
package brivevio;

import net.runelite.api.Client;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.config.ConfigManager;

final class AnimaState
{
	long observedAt;
	int value;

	static boolean due(int value)
	{
		return value >= 0 && value <= 7 || value == 16 || value == 25 || value == 34;
	}

	static boolean alive(int value)
	{
		return value >= 8 && value <= 34 && !due(value);
	}

	static AnimaState read(Client client)
	{
		if (client.getLocalPlayer() == null || client.isInInstancedRegion())
		{
			return null;
		}
		WorldPoint location = client.getLocalPlayer().getWorldLocation();
		boolean nearArea = location.getPlane() == 0 && location.getRegionID() == 4922
			&& location.distanceTo(new WorldPoint(1231, 3722, 0)) <= 25;
		if (!nearArea)
		{
			return null;
		}
		int value = client.getVarbitValue(7911);
		if (!due(value) && !alive(value))
		{
			return null;
		}
		AnimaState state = new AnimaState();
		state.value = value;
		state.observedAt = System.currentTimeMillis() / 1000L;
		return state;
	}

	static boolean hesporiGrowing(ConfigManager configManager, long now)
	{
		String raw = configManager.getRSProfileConfiguration(
			"timetracking",
			"5021.7908");
		if (raw == null)
		{
			return false;
		}
		try
		{
			// The stored value must be "stage:epochSeconds". The result is true only for stages 4
			// to 6 planted within the last 120 seconds: planted 1000 with now 1100 passes, but now
			// 1121 fails.
			String[] parts = raw.split(":");
			if (parts.length != 2)
			{
				return false;
			}
			int stage = Integer.parseInt(parts[0]);
			long plantedAt = Long.parseLong(parts[1]);
			return stage >= 4 && stage <= 6
				&& plantedAt > 0
				&& plantedAt <= now
				&& now - plantedAt <= 120;
		}
		catch (NumberFormatException ignored)
		{
			return false;
		}
	}
}
