/*
 * Draws a panel from game sprites fetched by archive id through the Sprites callback: a bordered
 * frame with an optional divider, input fields with plain or focused borders, and a scrollbar.
 * Each painter tiles edge sprites across the gaps between fixed-size corners and then draws the
 * corners. The width, height, draw and tile helpers treat EMPTY as a zero-sized sprite that draws
 * nothing. Frames are composed once per size and kept in a small least-recently-used cache, while
 * fields and scrollbars are drawn straight to the target. trim and average are static helpers for
 * preparing sprites and deriving theme colours.
 */
package com.lanrivex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The game interface panel sprites composed into the panel frame, field tiles
 * and scrollbar buttons. Sprites that read as {@link #EMPTY} simply draw
 * nothing in their slots.
 */
public final class PickerSkin
{
	/** The stand-in for a sprite without any visible pixels. */
	public static final BufferedImage EMPTY = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	private static final int BACKGROUND = 297;
	private static final int FIELD = 897;
	private static final int TOP_LEFT = 310;
	private static final int TOP_RIGHT = 311;
	private static final int BOTTOM_LEFT = 312;
	private static final int BOTTOM_RIGHT = 313;
	private static final int TOP = 314;
	private static final int RIGHT = 315;
	private static final int BOTTOM = 173;
	private static final int LEFT = 172;
	private static final int DIVIDER = 2546;
	private static final int ARROW_UP = 773;
	private static final int ARROW_DOWN = 788;
	private static final int THUMB_TOP = 789;
	private static final int THUMB_MIDDLE = 790;
	private static final int THUMB_BOTTOM = 791;
	private static final int TRACK = 792;

	/** Corner pieces top-left, top-right, bottom-left, bottom-right, then the left, top, right and bottom edges. */
	private static final int[] FIELD_EDGES = {913, 914, 915, 916, 917, 918, 919, 920};
	/**
	 * Same layout as FIELD_EDGES, used for a focused field; paintField reads either array by
	 * index, so both must keep that order.
	 */
	private static final int[] FOCUSED_FIELD_EDGES = {921, 922, 923, 924, 925, 926, 927, 928};

	/**
	 * Every single sprite isComplete requires; the two field edge arrays are checked separately.
	 */
	private static final int[] SPRITES = {
		BACKGROUND, FIELD, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,
		TOP, RIGHT, BOTTOM, LEFT, DIVIDER, ARROW_UP, ARROW_DOWN,
		THUMB_TOP, THUMB_MIDDLE, THUMB_BOTTOM, TRACK
	};

	/**
	 * Pixels between a field's bounds and its tiled interior on each side, so a 100 by 20 field
	 * tiles 96 by 16 starting 2 in.
	 */
	private static final int FIELD_INSET = 2;

	/** How many composed frames are kept; resizing takes a few. */
	private static final int FRAMES_KEPT = 6;

	/** Sprite lookup by archive id. */
	public interface Sprites
	{
		BufferedImage get(int archive);
	}

	private final Sprites sprites;

	/**
	 * Composed frames by their width, height and divider y; only the few most
	 * recently used are kept.
	 */
	private final Map<Long, BufferedImage> frames = new LinkedHashMap<Long, BufferedImage>(16, 0.75f, true)
	{
		// Together with the access-ordered map, this keeps the map least recently used: each get
		// moves a frame to the end, and a put that makes seven drops the frame unused longest.
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, BufferedImage> eldest)
		{
			return size() > FRAMES_KEPT;
		}
	};

	public PickerSkin(Sprites sprites)
	{
		this.sprites = sprites;
	}

	/**
	 * True once every sprite a frame, field or scrollbar is drawn from is
	 * available.
	 */
	public boolean isComplete()
	{
		// & and &= don't short-circuit, so every sprite is looked up even after one is found
		// missing.
		boolean complete = true;
		for (int archive : SPRITES)
		{
			complete &= sprites.get(archive) != null;
		}
		for (int i = 0; i < FIELD_EDGES.length; i++)
		{
			complete &= sprites.get(FIELD_EDGES[i]) != null & sprites.get(FOCUSED_FIELD_EDGES[i]) != null;
		}
		return complete;
	}

	/** The average colour of the background sprite. */
	public Color getBackground()
	{
		return average(sprites.get(BACKGROUND), PickerTheme.DEFAULT_BACKGROUND);
	}

	/** The average colour of the field sprite. */
	public Color getField()
	{
		return average(sprites.get(FIELD), PickerTheme.DEFAULT_HEADER);
	}

	/**
	 * Draws the composed frame over the given room; it is rebuilt only when
	 * that needs a size not kept yet.
	 *
	 * @param dividerY the y of the divider within the frame; no divider is drawn unless it is positive
	 */
	public void paintFrame(Graphics2D graphics, Rectangle room, int dividerY)
	{
		// Width, height and divider y are packed at bit offsets 40, 20 and 0, which keeps keys
		// distinct while each value fits in 20 bits; a 200 by 300 frame with its divider at 40
		// becomes (200 << 40) | (300 << 20) | 40, and one without a divider packs it as 0.
		long key = ((long) room.width << 40) | ((long) room.height << 20) | Math.max(dividerY, 0);
		BufferedImage frame = frames.get(key);
		if (frame == null)
		{
			frame = composeFrame(room.width, room.height, dividerY);
			frames.put(key, frame);
		}
		graphics.drawImage(frame, room.x, room.y, null);
	}

	private BufferedImage composeFrame(int width, int height, int dividerY)
	{
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = frame.createGraphics();
		try
		{
			tile(graphics, BACKGROUND, 0, 0, width, height);

			int sideLeft = width(LEFT);
			int sideRight = width(RIGHT);
			if (dividerY > 0)
			{
				// The divider spans between the side edge widths and is drawn before the edges, so
				// anything an edge overlaps stays on top.
				tile(graphics, DIVIDER, sideLeft, dividerY,
					width - sideLeft - sideRight, height(DIVIDER));
			}
			int bottomHeight = height(BOTTOM);
			// Each edge is tiled only across the gap between its two corners; with 8 wide top
			// corners, a 200 wide frame tiles its top from x 8 to 192.
			tile(graphics, TOP, width(TOP_LEFT), 0, width - width(TOP_LEFT) - width(TOP_RIGHT), height(TOP));
			tile(graphics, BOTTOM, width(BOTTOM_LEFT), height - bottomHeight,
				width - width(BOTTOM_LEFT) - width(BOTTOM_RIGHT), bottomHeight);
			tile(graphics, LEFT, 0, height(TOP_LEFT), sideLeft, height - height(TOP_LEFT) - height(BOTTOM_LEFT));
			tile(graphics, RIGHT, width - sideRight, height(TOP_RIGHT),
				sideRight, height - height(TOP_RIGHT) - height(BOTTOM_RIGHT));

			// corners last, over the edge tiled under them
			int halfWidth = width / 2;
			int halfHeight = height / 2;
			// Each corner is clipped to its quarter, split at width / 2 and height / 2; with an
			// odd width of 201, the left quarters get 100 columns and the right quarters 101.
			corner(graphics, TOP_LEFT, 0, 0, new Rectangle(0, 0, halfWidth, halfHeight));
			corner(graphics, TOP_RIGHT, width - width(TOP_RIGHT), 0, new Rectangle(halfWidth, 0, width - halfWidth, halfHeight));
			corner(graphics, BOTTOM_LEFT, 0, height - height(BOTTOM_LEFT), new Rectangle(0, halfHeight, halfWidth, height - halfHeight));
			corner(graphics, BOTTOM_RIGHT, width - width(BOTTOM_RIGHT), height - height(BOTTOM_RIGHT),
				new Rectangle(halfWidth, halfHeight, width - halfWidth, height - halfHeight));
		}
		finally
		{
			graphics.dispose();
		}
		return frame;
	}

	/**
	 * Draws one corner clipped to its quarter of the frame, so that corners
	 * larger than the frame do not overlap each other.
	 */
	private void corner(Graphics2D graphics, int archive, int x, int y, Rectangle clip)
	{
		// Saves the caller's clip and restores it afterwards, so the quarter limits only this
		// corner; clip also intersects with any clip already set.
		Shape previous = graphics.getClip();
		graphics.clip(clip);
		draw(graphics, archive, x, y);
		graphics.setClip(previous);
	}

	public void paintField(Graphics2D graphics, Rectangle field, boolean focused)
	{
		tile(graphics, FIELD, field.x + FIELD_INSET, field.y + FIELD_INSET,
			field.width - FIELD_INSET * 2, field.height - FIELD_INSET * 2);

		int[] edges = focused ? FOCUSED_FIELD_EDGES : FIELD_EDGES;
		final int topLeft = edges[0];
		final int topRight = edges[1];
		final int bottomLeft = edges[2];
		final int bottomRight = edges[3];
		int rightWidth = width(edges[6]);
		int bottomHeight = height(edges[7]);
		int left = field.x;
		int top = field.y;
		int right = field.x + field.width;
		int bottom = field.y + field.height;
		// The left edge (index 4) runs from below the top-left corner to above the bottom-left
		// one; the top, right and bottom edges (indexes 5, 6 and 7) are placed the same way from
		// their corners' sizes.
		tile(graphics, edges[4], left, top + height(topLeft),
			width(edges[4]), field.height - height(topLeft) - height(bottomLeft));
		tile(graphics, edges[5], left + width(topLeft), top,
			field.width - width(topLeft) - width(topRight), height(edges[5]));
		tile(graphics, edges[6], right - rightWidth, top + height(topRight),
			rightWidth, field.height - height(topRight) - height(bottomRight));
		tile(graphics, edges[7], left + width(bottomLeft), bottom - bottomHeight,
			field.width - width(bottomLeft) - width(bottomRight), bottomHeight);
		// Corners go last so they cover the ends of the edge tiles.
		draw(graphics, topLeft, left, top);
		draw(graphics, topRight, right - width(topRight), top);
		draw(graphics, bottomLeft, left, bottom - height(bottomLeft));
		draw(graphics, bottomRight, right - width(bottomRight), bottom - height(bottomRight));
	}

	public void paintScrollbar(Graphics2D graphics, Rectangle track, Rectangle thumb, Rectangle up, Rectangle down)
	{
		// The track goes first so the arrows and thumb draw over it; up and down may be null, and
		// then no arrow is drawn.
		tile(graphics, TRACK, track.x, track.y, track.width, track.height);
		if (up != null)
		{
			centre(graphics, ARROW_UP, up);
		}
		if (down != null)
		{
			centre(graphics, ARROW_DOWN, down);
		}

		int thumbTop = height(THUMB_TOP);
		int thumbBottom = height(THUMB_BOTTOM);
		// The middle fills the thumb height less both caps; a 40 high thumb with 5 high caps gets
		// 30 rows from y + 5, and tile skips the middle when the caps fill the thumb.
		tile(graphics, THUMB_MIDDLE, thumb.x, thumb.y + thumbTop,
			thumb.width, thumb.height - thumbTop - thumbBottom);
		tile(graphics, THUMB_TOP, thumb.x, thumb.y, thumb.width, thumbTop);
		tile(graphics, THUMB_BOTTOM, thumb.x, thumb.y + thumb.height - thumbBottom,
			thumb.width, thumbBottom);
	}

	private int width(int archive)
	{
		BufferedImage image = sprites.get(archive);
		// An EMPTY sprite measures 0, so layouts that subtract a corner or edge size leave no room
		// for it.
		return image == EMPTY ? 0 : image.getWidth();
	}

	private int height(int archive)
	{
		BufferedImage image = sprites.get(archive);
		return image == EMPTY ? 0 : image.getHeight();
	}

	private void draw(Graphics2D graphics, int archive, int x, int y)
	{
		BufferedImage image = sprites.get(archive);
		if (image != EMPTY)
		{
			graphics.drawImage(image, x, y, null);
		}
	}

	private void centre(Graphics2D graphics, int archive, Rectangle in)
	{
		// Offsets are integer halves of the leftover space: a 7 wide sprite in a 16 wide box lands
		// 4 in, and a sprite larger than its box gets a negative offset and overhangs evenly.
		draw(graphics, archive,
			in.x + (in.width - width(archive)) / 2,
			in.y + (in.height - height(archive)) / 2);
	}

	private void tile(Graphics2D graphics, int archive, int x, int y, int width, int height)
	{
		BufferedImage image = sprites.get(archive);
		// Non-positive sizes, which the edge arithmetic gives when corners meet or overlap, draw
		// nothing.
		if (image == EMPTY || width <= 0 || height <= 0)
		{
			return;
		}
		// Repeats the sprite in sprite-sized steps from the top-left and crops the last row and
		// column; a 16 wide sprite over width 40 draws at x, x + 16 and x + 32, the last using
		// only 8 source columns.
		for (int ty = y; ty < y + height; ty += image.getHeight())
		{
			int tileHeight = Math.min(image.getHeight(), y + height - ty);
			for (int tx = x; tx < x + width; tx += image.getWidth())
			{
				int tileWidth = Math.min(image.getWidth(), x + width - tx);
				graphics.drawImage(image, tx, ty, tx + tileWidth, ty + tileHeight,
					0, 0, tileWidth, tileHeight, null);
			}
		}
	}

	/**
	 * Crops an image to the bounds of its non transparent pixels; a fully
	 * transparent image becomes {@link #EMPTY}.
	 */
	static BufferedImage trim(BufferedImage image)
	{
		// The bounds start inverted so the first pixel with non-zero alpha sets all four; if right
		// is still -1 afterwards, no such pixel exists.
		int left = image.getWidth();
		int top = image.getHeight();
		int right = -1;
		int bottom = -1;
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				if ((image.getRGB(x, y) >>> 24) != 0)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0)
		{
			return EMPTY;
		}
		// Bounds are inclusive, hence the + 1; drawing at -left, -top moves the kept region to the
		// origin.
		BufferedImage cropped = new BufferedImage(right - left + 1, bottom - top + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = cropped.createGraphics();
		graphics.drawImage(image, -left, -top, null);
		graphics.dispose();
		return cropped;
	}

	private static Color average(BufferedImage image, Color fallback)
	{
		long red = 0;
		long green = 0;
		long blue = 0;
		long pixels = 0;
		// Only pixels with non-zero alpha count, each weighted equally whatever its alpha; the
		// loop test skips EMPTY, so EMPTY always yields the fallback.
		for (int y = 0; image != EMPTY && y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				int argb = image.getRGB(x, y);
				if ((argb >>> 24) == 0)
				{
					continue;
				}
				red += (argb >> 16) & 0xff;
				green += (argb >> 8) & 0xff;
				blue += argb & 0xff;
				pixels++;
			}
		}
		// Each channel mean is truncated by integer division, so reds of 10 and 11 give 10.
		return pixels == 0 ? fallback
			: new Color((int) (red / pixels), (int) (green / pixels), (int) (blue / pixels));
	}
}
