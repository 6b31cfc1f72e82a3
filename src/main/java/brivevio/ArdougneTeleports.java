/*
 * Captures the daily Ardougne Farm teleport usage from a chat message, stores it as JSON in the
 * profile config, and reads it back to bound how many teleports remain. parse and valid reject any
 * limit other than 3 or 5 and anything not from the current day. chat writes, read reloads and
 * checks the active profile, and upperBound merges the stored count with a parity hint.
 */
package brivevio;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;

final class ArdougneTeleports
{
	private static final Pattern USED = Pattern.compile("^You have used ([0-5]) of your ([35]) Ardougne Farm teleports for today\\.$");
	static final String KEY = "ardougneFarmObservation";
	static final Path IMPORT = RuneLite.RUNELITE_DIR.toPath().resolve("farm-run-companion/ardougne-observation.json");

	static final class Observation
	{
		int schema = 1;
		String account = "SamplePlayer";
		String profile;
		int used;
		int limit;
		long observedAt;
	}

	static Observation parse(String message, long now)
	{
		if (message == null)
		{
			return null;
		}
		// Markup tags such as colour tags are stripped before the whole message is matched.
		Matcher matcher = USED.matcher(message.replaceAll("<[^>]*>", ""));
		if (!matcher.matches())
		{
			return null;
		}
		Observation observation = new Observation();
		observation.used = Integer.parseInt(matcher.group(1));
		observation.limit = Integer.parseInt(matcher.group(2));
		observation.observedAt = now;
		return valid(observation, now) ? observation : null;
	}

	static boolean valid(Observation o, long now)
	{
		return o != null && o.schema == 1 && o.account != null && !o.account.isBlank()
			&& (o.limit == 3 || o.limit == 5)
			&& o.used >= 0 && o.used <= o.limit
			&& o.observedAt > 0 && o.observedAt <= now
			&& o.observedAt / 86400 == now / 86400;
	}

	static boolean chat(String message, ConfigManager configManager, Gson gson)
	{
		return chat(message, configManager, gson, "SamplePlayer");
	}

	static boolean chat(String message, ConfigManager configManager, Gson gson, String account)
	{
		Observation observation = parse(message, System.currentTimeMillis() / 1000L);
		if (observation == null || configManager.getRSProfileKey() == null)
		{
			return false;
		}
		observation.profile = configManager.getRSProfileKey();
		observation.account = account;
		configManager.setRSProfileConfiguration("farmruncompanion", KEY, gson.toJson(observation));
		return true;
	}

	static Integer upperBound(Observation importedObservation, Integer farmParity, Integer doses)
	{
		boolean validParity = farmParity != null && (farmParity == 0 || farmParity == 1)
			&& doses != null && (doses == 3 || doses == 5);
		// A stored count is used when there is no valid parity or when its parity agrees; for
		// example, used 2 with farmParity 0 returns 2.
		if (importedObservation != null && (!validParity || (importedObservation.used & 1) == farmParity))
		{
			return importedObservation.used;
		}
		if (!validParity)
		{
			return null;
		}
		// Subtraction binds before &, so this gives the largest value up to doses that has
		// farmParity's parity: doses 5 with parity 0 gives 4, and with parity 1 gives 5.
		int distance = doses - farmParity & 1;
		return doses - distance;
	}

	static Observation read(ConfigManager configManager, Gson gson)
	{
		long now = System.currentTimeMillis() / 1000L;
		Observation observation;
		try
		{
			observation = gson.fromJson(configManager.getRSProfileConfiguration("farmruncompanion", KEY), Observation.class);
		}
		catch (RuntimeException ignored)
		{
			observation = null;
		}
		if (!valid(observation, now))
		{
			observation = null;
		}
		// An observation saved under another profile key is discarded; one with no profile is
		// kept.
		if (observation != null && observation.profile != null
			&& !observation.profile.equals(configManager.getRSProfileKey()))
		{
			observation = null;
		}
		return observation;
	}
}
