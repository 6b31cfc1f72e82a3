/* Stand-in of the host's game data for this project: item definitions from the client, item images as blank placeholders. */
package net.runelite.client.game;

import java.awt.image.BufferedImage;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;
import net.runelite.api.ItemComposition;
import net.runelite.client.util.AsyncBufferedImage;

@Singleton
public class ItemManager
{
	private static final int IMAGE_WIDTH = 36;
	private static final int IMAGE_HEIGHT = 32;

	private final Client client;

	@Inject
	public ItemManager(Client client)
	{
		this.client = client;
	}

	public ItemComposition getItemComposition(int itemId)
	{
		return client.getItemDefinition(itemId);
	}

	/** A placeholder's item id for a bank placeholder, the id itself otherwise. */
	public int canonicalize(int itemId)
	{
		ItemComposition composition = client.getItemDefinition(itemId);
		if (composition != null && composition.getPlaceholderTemplateId() != -1)
		{
			return composition.getPlaceholderId();
		}
		return itemId;
	}

	/** The item's icon: a blank image of the game's icon size, already loaded. */
	public AsyncBufferedImage getImage(int itemId)
	{
		AsyncBufferedImage image = new AsyncBufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		image.loaded();
		return image;
	}
}
