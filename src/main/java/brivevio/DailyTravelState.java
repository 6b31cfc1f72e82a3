/*
 * Captures the account's per-day travel counters from varbits into a snapshot.
 */
package brivevio;

import net.runelite.api.Client;

final class DailyTravelState
{
	int schema = 1, cabbageUsed, woodlandUsed;
	String account = "ExamplePlayer", ardougneStatus = "unknown";
	long generatedAt;
	ArdougneTeleports.Observation ardougneFarm;
	Integer ardougneLowBit, ardougneDailyLimit;

	static DailyTravelState read(Client client)
	{
		DailyTravelState result = new DailyTravelState();
		if (client.getLocalPlayer() != null)
		{
			result.account = client.getLocalPlayer().getName();
		}
		result.generatedAt = System.currentTimeMillis() / 1000;
		result.cabbageUsed = client.getVarbitValue(4552);
		result.woodlandUsed = client.getVarbitValue(7937);
		result.ardougneLowBit = client.getVarbitValue(6069);
		// Varbits are checked in the order 4461, 4460, 4459, and the first one equal to 1 decides,
		// giving null, 5 or 3; the limit is also null when none is set.
		if (client.getVarbitValue(4461) == 1)
		{
			result.ardougneDailyLimit = null;
		}
		else if (client.getVarbitValue(4460) == 1)
		{
			result.ardougneDailyLimit = 5;
		}
		else if (client.getVarbitValue(4459) == 1)
		{
			result.ardougneDailyLimit = 3;
		}
		else
		{
			result.ardougneDailyLimit = null;
		}
		return result;
	}
}
