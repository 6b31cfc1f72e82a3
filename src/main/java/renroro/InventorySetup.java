/*
 * A saved setup: 28 inventory and 14 equipment entries, optional rune pouch, bolt pouch and quiver
 * contents, additional items keyed by item id that the bank filter also shows, and the options
 * stored with it (notes, highlight colour and mode, bank filter, spellbook, favourite, icon and a
 * free label). The update methods replace one part with the given entries.
 */
package renroro;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class InventorySetup
{
	private List<RenroRoItem> inventory;
	private List<RenroRoItem> equipment;
	private List<RenroRoItem> rune_pouch;
	private List<RenroRoItem> boltPouch;
	private List<RenroRoItem> quiver;
	private Map<Integer, RenroRoItem> additionalFilteredItems;
	private String name;
	private String notes;
	private Color highlightColor;
	private boolean highlightDifference;
	private Color displayColor;
	private boolean filterBank;
	private boolean unorderedHighlight;
	private int spellBook;
	private boolean favorite;
	private int iconID;
	private String label;

	public void updateInventory(List<RenroRoItem> inventory)
	{
		this.inventory = inventory;
	}

	public void updateEquipment(List<RenroRoItem> equipment)
	{
		this.equipment = equipment;
	}

	/**
	 * Null removes the rune pouch from the setup.
	 */
	public void updateRunePouch(List<RenroRoItem> runePouch)
	{
		this.rune_pouch = runePouch;
	}

	public void updateAdditionalItems(Map<Integer, RenroRoItem> additionalFilteredItems)
	{
		this.additionalFilteredItems = additionalFilteredItems;
	}

	/**
	 * Every entry of the setup as the setup's own objects, so changing one changes the setup:
	 * inventory, equipment, rune pouch, bolt pouch, quiver, then the additional items. Absent parts
	 * and null entries are skipped; empty slots are included.
	 */
	public static List<RenroRoItem> getSetupItems(InventorySetup setup)
	{
		List<RenroRoItem> items = new ArrayList<>();
		for (List<RenroRoItem> part : Arrays.asList(setup.inventory, setup.equipment, setup.rune_pouch, setup.boltPouch, setup.quiver))
		{
			if (part != null)
			{
				part.stream().filter(item -> item != null).forEach(items::add);
			}
		}
		if (setup.additionalFilteredItems != null)
		{
			setup.additionalFilteredItems.values().stream().filter(item -> item != null).forEach(items::add);
		}
		return items;
	}
}
