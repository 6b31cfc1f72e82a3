/*
 * Switches an activity's destination as in-game readings arrive. The constructor picks the
 * starting destination from the mode, and configureHespori sets the flags that prepareHespori and
 * observeAnima read. Each prepare or observe method returns true when it replaced destination, so
 * callers react only to changes; the Hespori methods ignore other modes.
 */
package brivevio;

import java.util.Map;

import net.runelite.api.coords.WorldPoint;

final class ActivityRoute
{
	final String mode;
	ActivityDestination destination;
	private int fullApprovalSamples;
	private boolean collection;
	private boolean animaVisit;
	private int animaSamples;
	private int lastAnima = -1;
	boolean completed;
	private String animaDestination = "";
	private boolean hesporiPrepared;
	private boolean prepareAnima;
	private boolean iasorInVault;
	private boolean needRake;
	boolean animaSuppliesUnavailable;
	private String preparationDestination = "hespori";

	ActivityRoute(String mode)
	{
		this.mode = mode;
		this.destination = ActivityDestination.forMode(mode);
	}

	void configureHespori(boolean prepareAnima, boolean iasorInVault, boolean needRake)
	{
		this.prepareAnima = prepareAnima;
		this.iasorInVault = iasorInVault;
		this.needRake = needRake;
	}

	/**
	 * Checks run in priority order, so a missing 22883 item routes to the vault or bank before the
	 * other items are looked at.
	 */
	private String supplyDestination(Map<Integer, Integer> inventory, boolean anima)
	{
		if (anima && inventory.getOrDefault(22883, 0) < 1)
		{
			return iasorInVault ? "hespori-vault" : "hespori-bank";
		}
		if (inventory.getOrDefault(952, 0) < 1
			|| (anima && needRake && inventory.getOrDefault(5341, 0) < 1))
		{
			return "hespori-bank";
		}
		return "hespori";
	}

	boolean prepareHespori(int farmingLevel, Map<Integer, Integer> inventory)
	{
		if (!mode.equals("hespori") || hesporiPrepared)
		{
			return false;
		}
		boolean requireAnima = prepareAnima && farmingLevel >= 76;
		String next = supplyDestination(inventory, requireAnima);
		if (next.equals("hespori"))
		{
			hesporiPrepared = true;
		}
		// preparationDestination starts as "hespori", so a player who already holds everything is
		// marked prepared and false is returned, with the destination unchanged.
		if (next.equals(preparationDestination))
		{
			return false;
		}
		preparationDestination = next;
		destination = ActivityDestination.forMode(next);
		return true;
	}

	boolean observeAnima(boolean visible, int farmingLevel, AnimaState state, boolean rootConfirmedProgression,
		Map<Integer, Integer> inventory)
	{
		if (!mode.equals("hespori") || completed)
		{
			return false;
		}
		if (!visible || farmingLevel < 76 || state == null)
		{
			animaSamples = 0;
			lastAnima = -1;
			return false;
		}
		animaSamples = state.value == lastAnima ? animaSamples + 1 : 1;
		lastAnima = state.value;
		// Needs two identical readings in a row, for example 3 then 3, plus either an earlier
		// anima visit or confirmed progression.
		if (animaSamples < 2 || !animaVisit && !rootConfirmedProgression)
		{
			return false;
		}
		if (AnimaState.alive(state.value))
		{
			// A living plant finishes the activity; true is returned although destination is
			// unchanged.
			completed = true;
			return true;
		}
		if (!AnimaState.due(state.value))
		{
			return false;
		}
		// Without planned preparation and with no 22883 item, only the flag is raised and the
		// route does not move.
		if (!prepareAnima && inventory.getOrDefault(22883, 0) < 1)
		{
			animaSuppliesUnavailable = true;
			return false;
		}
		animaSuppliesUnavailable = false;
		animaVisit = true;
		String next = supplyDestination(inventory, true);
		if (next.equals("hespori"))
		{
			next = "hespori-anima";
		}
		// animaDestination starts empty, so the first due reading that gets this far always
		// returns true.
		if (next.equals(animaDestination))
		{
			return false;
		}
		animaDestination = next;
		destination = ActivityDestination.forMode(next);
		return true;
	}

	boolean observeKingdom(WorldPoint point, boolean dataConfirmed, int approval)
	{
		if (!mode.equals("miscellania"))
		{
			return false;
		}
		int region = point.getRegionID();
		boolean kingdom = dataConfirmed && (region == 10044 || region == 10300) && approval >= 0 && approval <= 127;
		if (!kingdom)
		{
			fullApprovalSamples = 0;
			return false;
		}
		// Counts consecutive 127 readings and any other value resets the count, so readings 127
		// then 127 switch to collection on the second.
		fullApprovalSamples = approval == 127 ? fullApprovalSamples + 1 : 0;
		boolean desired = fullApprovalSamples >= 2;
		// While collecting, repeated 127 readings keep the route; a lower reading makes desired
		// false and switches back.
		if (collection && approval == 127)
		{
			return false;
		}
		if (desired == collection)
		{
			return false;
		}
		collection = desired;
		destination = ActivityDestination.forMode(collection ? "miscellania-collection" : "miscellania");
		return true;
	}
}
