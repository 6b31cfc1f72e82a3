/* Stand-in of the host's API for this project: an item drawn in an item widget. */
package net.runelite.api.widgets;

import java.awt.Rectangle;

public interface WidgetItem
{
	Rectangle getCanvasBounds();
}
