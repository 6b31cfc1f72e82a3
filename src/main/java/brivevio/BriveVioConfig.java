/*
 * Declares the plugin's two toggles, both on by default, in the farmruncompanion group that
 * DailyActivities also uses for its stored observations.
 */
package brivevio;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("farmruncompanion")
public interface BriveVioConfig extends Config
{
	@ConfigItem(
		keyName = "waitForCompost",
		name = "Wait for compost",
		description = "Advance only after planting and verified supercompost/ultracompost.",
		position = 0
	)
	default boolean waitForCompost()
	{
		return true;
	}

	/**
	 * BriveVioOverlay checks this on every frame and draws nothing when it is off.
	 */
	@ConfigItem(
		keyName = "actionHighlights",
		name = "Next-action highlights",
		description = "Highlight the current patch or its gardener with the next farming action while a run is active.",
		position = 1
	)
	default boolean actionHighlights()
	{
		return true;
	}
}
