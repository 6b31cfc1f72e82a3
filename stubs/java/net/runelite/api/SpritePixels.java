/* Stand-in of the host's API for this project: a sprite's pixels. */
package net.runelite.api;

import java.awt.image.BufferedImage;

public interface SpritePixels
{
	int getWidth();

	int getHeight();

	BufferedImage toBufferedImage();
}
