/*
 * Settings of the setups plug-in in config group renroro: the unrelated-item fill (on by default,
 * translucent red so the item stays visible) and the local sync of request files (off by default).
 */
package renroro;

import java.awt.Color;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("renroro")
public interface RenroRoConfig extends Config
{
	@ConfigItem(
		keyName = "highlightUnrelatedItems",
		name = "Highlight unrelated items",
		description = "While the bank is open, fill inventory items that the opened setup doesn't contain.",
		position = 0
	)
	default boolean highlightUnrelatedItems()
	{
		return true;
	}

	@ConfigItem(
		keyName = "unrelatedItemColor",
		name = "Unrelated item colour",
		description = "The fill drawn over unrelated inventory items.",
		position = 1
	)
	default Color unrelatedItemColor()
	{
		return new Color(255, 0, 0, 80);
	}

	@ConfigItem(
		keyName = "localSetupSync",
		name = "Local setup sync",
		description = "Apply setup requests from the inventory-setups-sync folder in the client folder and write their results there.",
		position = 2
	)
	default boolean localSetupSync()
	{
		return false;
	}
}
