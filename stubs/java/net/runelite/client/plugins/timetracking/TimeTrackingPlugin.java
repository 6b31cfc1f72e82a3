/* Stand-in of the host's Time Tracking plug-in for this project: keeps the farming records, compost included, that FarmingTracker predicts from. */
package net.runelite.client.plugins.timetracking;

import javax.inject.Inject;

import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.timetracking.farming.FarmingTracker;

@PluginDescriptor(name = "Time Tracking")
public class TimeTrackingPlugin extends Plugin
{
	@Inject
	private FarmingTracker farmingTracker;

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		farmingTracker.updateData();
	}

	@Subscribe
	public void onChatMessage(ChatMessage event)
	{
		farmingTracker.updateCompost(event.getMessage());
	}

	// Entering a region shows its patches without any varbit changing
	@Subscribe
	public void onGameTick(GameTick event)
	{
		farmingTracker.updateData();
	}
}
