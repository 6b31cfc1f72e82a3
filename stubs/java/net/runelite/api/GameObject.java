/* Stand-in of the host's API for this project: a scene object. */
package net.runelite.api;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;

import net.runelite.api.coords.WorldPoint;

public interface GameObject
{
	int getId();

	int getPlane();

	WorldPoint getWorldLocation();

	Shape getConvexHull();

	Polygon getCanvasTilePoly();

	Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset);
}
