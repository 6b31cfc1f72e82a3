/* Stand-in of the host's overlays for this project: drawing helpers. */
package net.runelite.client.ui.overlay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import net.runelite.api.Point;

public final class OverlayUtil
{
	private OverlayUtil()
	{
	}

	/** Fills the shape, then outlines it with the stroke; the graphics' colour and stroke are put back. */
	public static void renderPolygon(Graphics2D graphics, Shape shape, Color color, Color fillColor, Stroke stroke)
	{
		Color previousColor = graphics.getColor();
		Stroke previousStroke = graphics.getStroke();
		graphics.setColor(fillColor);
		graphics.fill(shape);
		graphics.setColor(color);
		graphics.setStroke(stroke);
		graphics.draw(shape);
		graphics.setColor(previousColor);
		graphics.setStroke(previousStroke);
	}

	/** Draws the text with its baseline at the point, over a black shadow one pixel down and right. */
	public static void renderTextLocation(Graphics2D graphics, Point point, String text, Color color)
	{
		if (text == null || text.isEmpty())
		{
			return;
		}
		Color previousColor = graphics.getColor();
		graphics.setColor(Color.BLACK);
		graphics.drawString(text, point.getX() + 1, point.getY() + 1);
		graphics.setColor(color);
		graphics.drawString(text, point.getX(), point.getY());
		graphics.setColor(previousColor);
	}
}
