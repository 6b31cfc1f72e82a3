/* Stand-in of the host's utilities for this project: image helpers. */
package net.runelite.client.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public final class ImageUtil
{
	private ImageUtil()
	{
	}

	/** Reads an image resource relative to the class, as Class.getResourceAsStream finds it. */
	public static BufferedImage loadImageResource(Class<?> type, String path)
	{
		try (InputStream in = type.getResourceAsStream(path))
		{
			if (in == null)
			{
				throw new IllegalArgumentException("No image resource " + path);
			}
			BufferedImage image = ImageIO.read(in);
			// Data that no ImageIO reader can decode throws here in this stub, whereas RuneLite's
			// ImageUtil returns the null that ImageIO.read gives for it.
			if (image == null)
			{
				throw new IllegalArgumentException("Not an image: " + path);
			}
			return image;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static BufferedImage resizeImage(BufferedImage image, int width, int height)
	{
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = resized.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		return resized;
	}

	/** The image mirrored left to right and / or top to bottom. */
	public static BufferedImage flipImage(BufferedImage image, boolean horizontal, boolean vertical)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage flipped = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = flipped.createGraphics();
		graphics.drawImage(image,
			horizontal ? width : 0, vertical ? height : 0, horizontal ? 0 : width, vertical ? 0 : height,
			0, 0, width, height, null);
		graphics.dispose();
		return flipped;
	}
}
