/*
 * Draws tinted, outlined boxes over item widgets inside a game container widget for the slots
 * reported as missing. Each frame it takes the highlight last set and first asks
 * CarriedDifferences for an answer. Without one, it computes the missing slots locally from two
 * item containers and the rune pouch. SetupHighlight.outlined then maps the missing slots to
 * indices of the visible slot widgets.
 */
package com.lanrivex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.InventoryID;
import net.runelite.api.widgets.Widget;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.ItemVariationMapping;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

@Singleton
public class DifferencesOverlay extends Overlay
{
	/**
	 * Alpha out of 255, so the fill is a faint tint of the outline colour.
	 */
	private static final int FILL_ALPHA = 50;

	// Rune pouch item ids, and the varbits holding each pouch slot's rune type and quantity.
	private static final int[] RUNE_POUCHES = {12791, 24416, 27281, 27509};
	/**
	 * Parallel to RUNE_POUCH_QUANTITIES: index i holds the rune-type and quantity varbits of pouch
	 * slot i.
	 */
	private static final int[] RUNE_POUCH_TYPES = {29, 1622, 1623, 14285};
	private static final int[] RUNE_POUCH_QUANTITIES = {1624, 1625, 1626, 14286};

	private final Client client;
	private final LanriVexConfig config;
	private final ItemManager itemManager;
	private final CarriedDifferences carriedDifferences;
	/**
	 * Null means render draws nothing.
	 */
	private volatile SetupHighlight highlight;

	@Inject
	DifferencesOverlay(Client client, LanriVexConfig config, ItemManager itemManager, CarriedDifferences carriedDifferences)
	{
		this.client = client;
		this.config = config;
		this.itemManager = itemManager;
		this.carriedDifferences = carriedDifferences;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(0f);
	}

	public void setHighlight(SetupHighlight highlight)
	{
		this.highlight = highlight;
	}

	private List<SetupHighlight.Slot> current(int container)
	{
		var items = client.getItemContainer(container);
		if (items == null)
		{
			return Collections.emptyList();
		}
		// One Slot per entry of the container's item array, in the same order.
		var snapshot = new ArrayList<SetupHighlight.Slot>(items.getItems().length);
		for (var item : items.getItems())
		{
			snapshot.add(new SetupHighlight.Slot(item.getId(), item.getQuantity()));
		}
		return snapshot;
	}

	// The runes in the carried pouch, one slot per pouch slot, or null when no pouch is in the inventory.
	private List<SetupHighlight.Slot> currentRunePouch()
	{
		var inventory = client.getItemContainer(InventoryID.INVENTORY);
		var carryingAnyPouch = false;
		for (var pouch : RUNE_POUCHES)
		{
			carryingAnyPouch |= inventory != null && inventory.contains(pouch);
		}
		if (!carryingAnyPouch)
		{
			return null;
		}

		var runeIds = client.getEnum(982);
		var runes = new ArrayList<SetupHighlight.Slot>(RUNE_POUCH_TYPES.length);
		for (var i = 0; i < RUNE_POUCH_TYPES.length; ++i)
		{
			// A type of 0 marks an empty pouch slot; any other value is turned into an item id
			// through the enum loaded above.
			var rune = client.getVarbitValue(RUNE_POUCH_TYPES[i]);
			runes.add(rune == 0
				? SetupHighlight.Slot.EMPTY
				: new SetupHighlight.Slot(runeIds.getIntValue(rune), client.getVarbitValue(RUNE_POUCH_QUANTITIES[i])));
		}
		return runes;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Copied once into a local, so one frame always works with a single highlight even if
		// setHighlight replaces it meanwhile.
		var highlight = this.highlight;
		if (!config.highlightDifferences() || highlight == null)
		{
			return null;
		}

		var container = client.getWidget(PickerLayout.BANK_ITEMS);
		if (container == null || container.isHidden())
		{
			return null;
		}

		// Prefer Inventory Setups' own answer when it handles the request; otherwise compare locally.
		var external = carriedDifferences.query(highlight.getColor());
		if (external != null)
		{
			highlight = external.highlight;
		}
		var missing = external == null
			? highlight.differences(current(InventoryID.INVENTORY.getId()), current(InventoryID.EQUIPMENT.getId()),
				currentRunePouch(), ItemVariationMapping::map)
			: external.missing;
		if (missing.isEmpty())
		{
			return null;
		}

		var slots = container.getDynamicChildren();
		if (slots == null)
		{
			return null;
		}

		var slotWidgets = new ArrayList<Widget>();
		for (var slot : slots)
		{
			// Hidden widgets and those showing no item are skipped, so only visible item widgets
			// can be outlined.
			if (slot != null && !slot.isHidden() && slot.getItemId() > 0)
			{
				slotWidgets.add(slot);
			}
		}
		// Sorting by row, then column, puts the widgets in reading order; the indices outlined
		// returns refer to this list.
		slotWidgets.sort(Comparator.comparingInt(Widget::getRelativeY)
			.thenComparingInt(Widget::getRelativeX));

		var ids = new ArrayList<Integer>(slotWidgets.size());
		for (var slot : slotWidgets)
		{
			ids.add(itemManager.canonicalize(slot.getItemId()));
		}

		var deficient = highlight.outlined(
			missing,
			ids, itemManager::canonicalize,
			ItemVariationMapping::map);

		var outline = config.overrideDifferenceColor() ? config.differenceColor() : highlight.getColor();
		var fill = new Color(outline.getRed(), outline.getGreen(), outline.getBlue(), FILL_ALPHA);

		var previousClip = graphics.getClip();
		// Clipping to the container keeps outlines inside it, and the old clip is put back
		// afterwards so later drawing is unaffected.
		graphics.clip(container.getBounds());
		for (var index : deficient)
		{
			var bounds = slotWidgets.get(index).getBounds();
			graphics.setColor(fill);
			graphics.fill(bounds);
			graphics.setColor(outline);
			// One is taken off the width and height because drawRect covers one pixel more than
			// the size it is given; this keeps the outline inside the slot.
			graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		}
		graphics.setClip(previousClip);
		return null;
	}
}
