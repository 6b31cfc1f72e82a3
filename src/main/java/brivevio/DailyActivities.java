/*
 * Collects daily-activity state for the account: Zaff claim data, quest completion, kingdom
 * values, and a Tears of Guthix observation stored in the farmruncompanion profile config. chat
 * records an eligibility time when a matching chat line arrives. read loads that stored
 * observation and replaces it when varbit 453 is 1. The kingdom value starts from the last saved
 * observation, then takes a newer one from the kingdomofmiscellania config, then live varbits when
 * standing in region 10044 or 10300.
 */
package brivevio;

import com.google.gson.Gson;

import java.time.Instant;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.Quest;
import net.runelite.api.QuestState;
import net.runelite.client.config.ConfigManager;

final class DailyActivities
{
	int schema = 1, zaffTier, zaffClaimFlag;
	String account = "ExamplePlayer";
	long generatedAt, zaffClaimedDay, totalXp;
	boolean throneComplete, royalComplete, tearsComplete;
	int questPoints;
	Tears tears;
	Kingdom kingdom;
	AnimaState anima;

	static final class Tears
	{
		long lastPlayed, xp, eligibleAt;
		int qp, journalDays;
		long journalObservedAt;
		boolean journalEarned;
	}

	static final class Kingdom
	{
		long observedAt;
		int approval, coffers;
	}

	static boolean eligibleMessage(String message)
	{
		// Strip formatting tags before matching the text.
		String plain = message.replaceAll("<[^>]*>", "");
		return plain.contains("You are eligible to drink from the Tears of Guthix");
	}

	static boolean isActivity(String name)
	{
		// Exact, case-sensitive match against the four activity names.
		return Set.of("miscellania", "tears", "zaff", "hespori").contains(name);
	}

	static void chat(String message, ConfigManager config, Gson gson)
	{
		if (!eligibleMessage(message))
		{
			return;
		}
		// A fresh Tears replaces any stored observation, so lastPlayed, xp and qp are saved as
		// zero alongside eligibleAt.
		Tears tears = new Tears();
		tears.eligibleAt = System.currentTimeMillis() / 1000;
		config.setRSProfileConfiguration("farmruncompanion", "tearsObservation", gson.toJson(tears));
	}

	static DailyActivities read(Client client, ConfigManager config, Gson gson, ZaffTracker zaffTracker)
	{
		DailyActivities result = new DailyActivities();
		if (client.getLocalPlayer() != null)
		{
			result.account = client.getLocalPlayer().getName();
		}
		result.generatedAt = System.currentTimeMillis() / 1000;
		result.anima = AnimaState.read(client);
		result.zaffClaimFlag = client.getVarbitValue(4539);
		result.zaffClaimedDay = zaffTracker.read(client, result.zaffClaimFlag, result.generatedAt);
		int[] zaffTierVarbits = {4479, 4480, 4481, 4482};
		// Tiers are scanned in ascending order and the last varbit equal to 1 wins: if tiers 1 and
		// 3 are set, zaffTier becomes 3, and it stays 0 when none is set.
		for (int tier = 0; tier < zaffTierVarbits.length; tier++)
		{
			if (client.getVarbitValue(zaffTierVarbits[tier]) == 1)
			{
				result.zaffTier = tier + 1;
			}
		}
		result.throneComplete = Quest.THRONE_OF_MISCELLANIA.getState(client) == QuestState.FINISHED;
		result.royalComplete = Quest.ROYAL_TROUBLE.getState(client) == QuestState.FINISHED;
		result.tearsComplete = Quest.TEARS_OF_GUTHIX.getState(client) == QuestState.FINISHED;
		result.totalXp = client.getOverallExperience();
		result.questPoints = client.getVarpValue(101);
		try
		{
			// Gson returns null for a missing entry, and malformed JSON is swallowed, so tears may
			// stay null.
			result.tears = gson.fromJson(config.getRSProfileConfiguration("farmruncompanion", "tearsObservation"), Tears.class);
		}
		catch (RuntimeException ignored)
		{
		}
		if (client.getVarbitValue(453) == 1)
		{
			Tears completed = new Tears();
			completed.lastPlayed = result.generatedAt;
			completed.xp = result.totalXp;
			completed.qp = result.questPoints;
			result.tears = completed;
			config.setRSProfileConfiguration("farmruncompanion", "tearsObservation", gson.toJson(completed));
		}
		String saved = config.getRSProfileConfiguration("farmruncompanion", "kingdomObservation");
		try
		{
			result.kingdom = gson.fromJson(saved, Kingdom.class);
		}
		catch (RuntimeException ignored)
		{
		}
		try
		{
			Instant timestamp = config.getRSProfileConfiguration("kingdomofmiscellania", "lastChanged", Instant.class);
			Integer approval = config.getRSProfileConfiguration("kingdomofmiscellania", "approval", Integer.TYPE);
			Integer coffers = config.getRSProfileConfiguration("kingdomofmiscellania", "coffer", Integer.TYPE);
			// The plugin config value is adopted only if all three parts exist and its timestamp
			// is at most 30 seconds past generatedAt and newer than the saved observation; it is
			// not written back to config.
			if (timestamp != null && approval != null && coffers != null
				&& timestamp.getEpochSecond() <= result.generatedAt + 30
				&& (result.kingdom == null || timestamp.getEpochSecond() > result.kingdom.observedAt))
			{
				Kingdom observed = new Kingdom();
				observed.observedAt = timestamp.getEpochSecond();
				observed.approval = approval;
				observed.coffers = coffers;
				result.kingdom = observed;
			}
		}
		catch (RuntimeException ignored)
		{
		}
		// Inside these regions the kingdom varbits are read directly.
		int region = client.getLocalPlayer() == null ? -1 : client.getLocalPlayer().getWorldLocation().getRegionID();
		if (result.throneComplete && (region == 10044 || region == 10300))
		{
			Kingdom observed = new Kingdom();
			observed.observedAt = result.generatedAt;
			observed.approval = client.getVarbitValue(72);
			observed.coffers = client.getVarbitValue(74);
			result.kingdom = observed;
			config.setRSProfileConfiguration("farmruncompanion", "kingdomObservation", gson.toJson(observed));
		}
		return result;
	}
}
