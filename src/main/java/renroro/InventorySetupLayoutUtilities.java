/*
 * Names a setup's bank tag and builds its preset bank layout. The tag is "_invsetup_" followed by
 * an id derived from the setup name alone (a name-based UUID), so the same name always gives the
 * same tag, and the id works both as a config key suffix and as a bank tag. The preset layout puts
 * equipment and inventory where LiveChargeVariants.layout expects them, in rows of eight.
 */
package renroro;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.runelite.client.plugins.banktags.tabs.Layout;

public class InventorySetupLayoutUtilities
{
	/**
	 * Layout position of each equipment slot; -1 means the slot has no position.
	 */
	static final int[] EQUIPMENT_POSITIONS = {1, 8, 9, 16, 17, 18, -1, 25, -1, 32, 33, -1, 34, 10};

	public static String getTagNameForLayout(String name)
	{
		return "_invsetup_" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Seven rows of eight: equipment on the left (see EQUIPMENT_POSITIONS), inventory slot s at
	 * 4 + s % 4 + 8 * (s / 4), then the additional items in the first free positions. Without
	 * duplicates an item already placed is not placed again.
	 */
	public Layout getPresetLayout(InventorySetup setup, boolean duplicates)
	{
		int[] empty = new int[56];
		Arrays.fill(empty, -1);
		Layout layout = new Layout(getTagNameForLayout(setup.getName()), empty);
		for (int slot = 0; slot < setup.getEquipment().size(); slot++)
		{
			if (EQUIPMENT_POSITIONS[slot] >= 0)
			{
				place(layout, setup.getEquipment().get(slot).getId(), EQUIPMENT_POSITIONS[slot], duplicates);
			}
		}
		for (int slot = 0; slot < setup.getInventory().size(); slot++)
		{
			place(layout, setup.getInventory().get(slot).getId(), 4 + slot % 4 + 8 * (slot / 4), duplicates);
		}
		for (RenroRoItem item : setup.getAdditionalFilteredItems().values())
		{
			place(layout, item.getId(), -1, duplicates);
		}
		return layout;
	}

	/**
	 * A position of -1 means the first free one.
	 */
	private static void place(Layout layout, int itemId, int position, boolean duplicates)
	{
		if (itemId <= 0 || !duplicates && layout.count(itemId) > 0)
		{
			return;
		}
		if (position < 0)
		{
			layout.addItem(itemId);
		}
		else
		{
			layout.setItemAtPos(itemId, position);
		}
	}
}
