/* Stand-in of the host's bank tags for this project: an item's tags stored as banktags.item_<id> = comma-separated tags (id negated: every variation of the item). */
package net.runelite.client.plugins.banktags;

import java.util.ArrayList;
import java.util.List;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.ItemVariationMapping;
import net.runelite.client.util.Text;

@Singleton
public class TagManager
{
	private static final String GROUP = "banktags";

	private final ConfigManager configManager;
	private final ItemManager itemManager;

	@Inject
	public TagManager(ConfigManager configManager, ItemManager itemManager)
	{
		this.configManager = configManager;
		this.itemManager = itemManager;
	}

	/** Adds the tag to the item, or with variation to every variation of it, once. */
	public void addTag(int itemId, String tag, boolean variation)
	{
		int id = itemManager.canonicalize(itemId);
		String key = "item_" + (variation ? -ItemVariationMapping.map(id) : id);
		String stored = configManager.getConfiguration(GROUP, key);
		List<String> tags = new ArrayList<>(Text.fromCSV(stored == null ? "" : stored));
		if (!tags.contains(tag))
		{
			tags.add(tag);
			configManager.setConfiguration(GROUP, key, Text.toCSV(tags));
		}
	}
}
