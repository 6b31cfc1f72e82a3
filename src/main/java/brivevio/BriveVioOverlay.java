/*
 * Draws the next-action highlight supplied by BriveVioPlugin above the scene. It outlines the patch
 * object and, when a farmer NPC is set, also outlines the farmer and puts the instruction text
 * above it; otherwise the text goes above the patch. Nothing is drawn when actionHighlights is off
 * or no highlight exists.
 */
package brivevio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.inject.Inject;

import net.runelite.api.NPC;
import net.runelite.api.Point;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.OverlayUtil;

final class BriveVioOverlay extends Overlay
{
	private static final Color PATCH = new Color(70, 225, 170);
	private static final Color FARMER = new Color(255, 208, 65);
	private final BriveVioPlugin plugin;
	private final BriveVioConfig config;

	@Inject
	BriveVioOverlay(BriveVioPlugin plugin, BriveVioConfig config)
	{
		this.plugin = plugin;
		this.config = config;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	/**
	 * Returns null in every case, so no layout size is reported.
	 */
	@Override
	public Dimension render(Graphics2D graphics)
	{
		if (!config.actionHighlights())
		{
			return null;
		}
		PatchGuidance.Highlight highlight = plugin.highlight();
		if (highlight != null)
		{
			draw(graphics, highlight);
		}
		return null;
	}

	static void draw(Graphics2D graphics, PatchGuidance.Highlight highlight)
	{
		boolean farmer = highlight.farmer != null;
		// Falls back from the convex hull to the tile polygon; with no object, outline's null
		// check skips the patch outline.
		Shape patch = highlight.object == null ? null : highlight.object.getConvexHull();
		if (patch == null && highlight.object != null)
		{
			patch = highlight.object.getCanvasTilePoly();
		}
		// The patch outline is dimmed while the farmer is highlighted.
		outline(graphics, patch, farmer ? new Color(70, 225, 170, 120) : PATCH);
		if (farmer)
		{
			NPC npc = highlight.farmer;
			Shape hull = npc.getConvexHull();
			outline(graphics, hull == null ? npc.getCanvasTilePoly() : hull, FARMER);
			// The farmer's label sits 30 units above its logical height, while the patch label in
			// the else branch uses a fixed 80 and is drawn only when there is a patch object.
			Point point = npc.getCanvasTextLocation(graphics, highlight.instruction, npc.getLogicalHeight() + 30);
			text(graphics, point, highlight.instruction, FARMER);
		}
		else if (highlight.object != null)
		{
			text(graphics, highlight.object.getCanvasTextLocation(graphics, highlight.instruction, 80),
				highlight.instruction, PATCH);
		}
	}

	/**
	 * Fills the shape with the same colour at alpha 24 behind a 2-pixel stroke.
	 */
	private static void outline(Graphics2D graphics, Shape shape, Color color)
	{
		if (shape != null)
		{
			OverlayUtil.renderPolygon(graphics, shape, color,
				new Color(color.getRed(), color.getGreen(), color.getBlue(), 24), new BasicStroke(2));
		}
	}

	private static void text(Graphics2D graphics, Point point, String text, Color color)
	{
		if (point != null)
		{
			OverlayUtil.renderTextLocation(graphics, point, text, color);
		}
	}
}
