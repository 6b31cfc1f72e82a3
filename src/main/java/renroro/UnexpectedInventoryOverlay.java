/*
 * Draws over inventory items that the selected setup doesn't contain, filling the item's bounds
 * with the configured colour. It draws only while the inventory widget is shown, a setup is
 * selected and highlighting is turned on.
 */
package renroro;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.ui.overlay.WidgetItemOverlay;

public class UnexpectedInventoryOverlay extends WidgetItemOverlay
{
	private final RenroRoPlugin plugin;
	private final Client client;

	@Inject
	UnexpectedInventoryOverlay(RenroRoPlugin plugin, Client client)
	{
		this.plugin = plugin;
		this.client = client;

		// Limits the overlay to items drawn in the inventory.
		showOnInventory();
	}

	@Override
	public void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem widgetItem)
	{
		// widget group 12, child 12
		Widget inventoryWidget = client.getWidget(786444);
		if (inventoryWidget == null || inventoryWidget.isHidden())
		{
			return;
		}

		RenroRoConfig config = plugin.getConfig();
		InventorySetup setup = plugin.getSelectedSetupForOverlay();
		if (itemId > 0 && setup != null && config.highlightUnrelatedItems())
		{
			boolean unrelated = !plugin.setupContainsItem(setup, itemId, true, true);

			if (unrelated)
			{
				Rectangle bounds = widgetItem.getCanvasBounds();
				// The previous colour is put back after the fill so later drawing on the same
				// graphics keeps its colour.
				Color originalColor = graphics.getColor();
				graphics.setColor(config.unrelatedItemColor());
				graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
				graphics.setColor(originalColor);
			}
		}
	}
}
