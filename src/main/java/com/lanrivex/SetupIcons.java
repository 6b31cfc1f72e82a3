/*
 * Shrinks item images from ItemManager to half size and adds a one-pixel outline and drop shadow,
 * caching the result per item id. On the first request, get returns the full-size async image and
 * swaps in the processed icon once it loads. halve makes three passes over ARGB int arrays: it
 * picks one pixel per 2x2 block, rings the icon with OUTLINE, then casts SHADOW down and to the
 * right.
 */
package com.lanrivex;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import net.runelite.client.game.ItemManager;
import net.runelite.client.util.AsyncBufferedImage;

/**
 * Caches down-sampled, outlined item icons.
 */
public class SetupIcons
{
	// near-black outline colour, kept distinct from pure black so it can be recognised
	private static final int OUTLINE = 0xFF000001;

	// drop-shadow colour
	private static final int SHADOW = 0xFF302020;

	private final ItemManager itemManager;
	/**
	 * Holds either the still-loading full-size image or, after its load callback, the halved icon.
	 */
	private final Map<Integer, BufferedImage> icons = new HashMap<>();

	SetupIcons(ItemManager itemManager)
	{
		this.itemManager = itemManager;
	}

	public BufferedImage get(int itemId)
	{
		BufferedImage cached = icons.get(itemId);
		if (cached != null)
		{
			return cached;
		}

		AsyncBufferedImage loaded = itemManager.getImage(itemId);
		// A null result is not cached, so the next call asks ItemManager again.
		if (loaded == null)
		{
			return null;
		}

		// cache the original until it has loaded, then replace it with the halved icon
		icons.put(itemId, loaded);
		loaded.onLoaded(() -> icons.put(itemId, halve(loaded)));
		return loaded;
	}

	static BufferedImage halve(BufferedImage image)
	{
		// one pixel each side holds the outline and drop shadow
		final int extra = 1;
		// Example: a 36x32 image gives 20x18, and an odd width or height drops its last source
		// column or row.
		int targetWidth = image.getWidth() / 2 + 2 * extra;
		int targetHeight = image.getHeight() / 2 + 2 * extra;

		int[] src = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		int[] dst = new int[targetWidth * targetHeight];
		for (int y = extra; y < targetHeight - extra; y++)
		{
			for (int x = extra; x < targetWidth - extra; x++)
			{
				// keep the most vivid item pixel of each 2x2 block
				int best = 0;
				for (int v = 0; v < 2; v++)
				{
					for (int u = 0; u < 2; u++)
					{
						int pixel = src[(2 * (y - extra) + v) * image.getWidth() + 2 * (x - extra) + u];
						// A best of 0 means no item pixel has been found yet, so a block holding
						// only transparent, outline or shadow pixels stays transparent.
						if (isItem(pixel) && (best == 0 || vividness(pixel) > vividness(best)))
						{
							best = pixel;
						}
					}
				}
				dst[y * targetWidth + x] = best;
			}
		}

		// 1px dark outline around the icon
		int[] result = dst.clone();
		for (int y = 0; y < targetHeight; y++)
		{
			for (int x = 0; x < targetWidth; x++)
			{
				if (dst[y * targetWidth + x] == 0 && ((x > 0 && dst[y * targetWidth + x - 1] != 0)
					|| (x < targetWidth - 1 && dst[y * targetWidth + x + 1] != 0)
					|| (y > 0 && dst[(y - 1) * targetWidth + x] != 0)
					|| (y < targetHeight - 1 && dst[(y + 1) * targetWidth + x] != 0)))
				{
					result[y * targetWidth + x] = OUTLINE;
				}
			}
		}

		// drop shadow: offset one pixel down and to the right
		int[] shadowed = result.clone();
		for (int y = 1; y < targetHeight; y++)
		{
			for (int x = 1; x < targetWidth; x++)
			{
				// This reads result, not dst, so outline pixels cast shadow too, and shadow only
				// fills transparent cells.
				if (result[y * targetWidth + x] == 0 && result[(y - 1) * targetWidth + (x - 1)] != 0)
				{
					shadowed[y * targetWidth + x] = SHADOW;
				}
			}
		}

		BufferedImage out = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
		out.setRGB(0, 0, targetWidth, targetHeight, shadowed, 0, targetWidth);
		return out;
	}

	private static boolean isItem(int pixel)
	{
		// Shadow is matched on RGB at any alpha, so re-halving an icon does not count its border
		// as item.
		return pixel >>> 24 != 0 && pixel != OUTLINE && (pixel | 0xFF000000) != SHADOW;
	}

	private static int vividness(int pixel)
	{
		int r = (pixel >> 16) & 0xFF;
		int g = (pixel >> 8) & 0xFF;
		int b = pixel & 0xFF;
		int max = Math.max(r, Math.max(g, b));
		// Brightness plus four times the channel spread: pure red scores 1275, while grey
		// (200,200,200) scores 200.
		return max + (max - Math.min(r, Math.min(g, b))) * 4;
	}
}
