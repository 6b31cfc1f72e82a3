/* Stand-in of the host's overlays for this project: an overlay the game view calls once per drawn item of the interfaces it shows on. */
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import net.runelite.api.widgets.WidgetItem;

public abstract class WidgetItemOverlay extends Overlay
{
	private boolean onInventory;

	protected WidgetItemOverlay()
	{
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
	}

	public abstract void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem widgetItem);

	/** Drawn per item by the game view through renderItemOverlay, so nothing of its own. */
	@Override
	public Dimension render(Graphics2D graphics)
	{
		return null;
	}

	protected void showOnInventory()
	{
		onInventory = true;
	}

	public boolean isShownOnInventory()
	{
		return onInventory;
	}
}
