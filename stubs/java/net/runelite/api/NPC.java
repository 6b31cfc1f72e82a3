/* Stand-in of the host's API for this project: an NPC in the scene. */
package net.runelite.api;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;

import net.runelite.api.coords.WorldPoint;

public interface NPC
{
	int getId();

	String getName();

	WorldPoint getWorldLocation();

	/** The definition it shows as now, or null. */
	NPCComposition getTransformedComposition();

	int getLogicalHeight();

	Shape getConvexHull();

	Polygon getCanvasTilePoly();

	Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset);
}
