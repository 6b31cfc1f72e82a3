/* Stand-in of the host's game data for this project: game sprites as blank placeholders. */
package net.runelite.client.game;

import java.awt.image.BufferedImage;
import javax.inject.Singleton;

@Singleton
public class SpriteManager
{
	private static final int SIZE = 32;

	public BufferedImage getSprite(int archive, int file)
	{
		return new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
	}
}
