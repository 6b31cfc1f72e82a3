/*
 * The stored JSON form of a setup under renroro.setupsV3_<id>, with short keys: inv, eq, rp, bp, qv
 * (entry lists, empty slots as null), afi (additional items by id), name, notes, hc (highlight
 * colour), hd (highlight differences), dc (display colour), fb (filter bank), uh (unordered
 * highlight), sb (spellbook), fv (favourite), iId (icon item) and label. Item names are not stored.
 */
package renroro.serialization;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renroro.InventorySetup;
import renroro.RenroRoItem;

public class InventorySetupSerializable
{
	List<InventorySetupItemSerializable> inv;
	List<InventorySetupItemSerializable> eq;
	List<InventorySetupItemSerializable> rp;
	List<InventorySetupItemSerializable> bp;
	List<InventorySetupItemSerializable> qv;
	Map<Integer, InventorySetupItemSerializable> afi;
	String name;
	String notes;
	Color hc;
	boolean hd;
	Color dc;
	boolean fb;
	boolean uh;
	int sb;
	boolean fv;
	int iId;
	String label;

	public String getName()
	{
		return name;
	}

	public static InventorySetupSerializable convertFromInventorySetup(InventorySetup setup)
	{
		InventorySetupSerializable result = new InventorySetupSerializable();
		result.inv = fromItems(setup.getInventory());
		result.eq = fromItems(setup.getEquipment());
		result.rp = fromItems(setup.getRune_pouch());
		result.bp = fromItems(setup.getBoltPouch());
		result.qv = fromItems(setup.getQuiver());
		if (setup.getAdditionalFilteredItems() != null)
		{
			result.afi = new LinkedHashMap<>();
			setup.getAdditionalFilteredItems().forEach((id, item) -> result.afi.put(id, InventorySetupItemSerializable.convertFromItem(item)));
		}
		result.name = setup.getName();
		result.notes = setup.getNotes();
		result.hc = setup.getHighlightColor();
		result.hd = setup.isHighlightDifference();
		result.dc = setup.getDisplayColor();
		result.fb = setup.isFilterBank();
		result.uh = setup.isUnorderedHighlight();
		result.sb = setup.getSpellBook();
		result.fv = setup.isFavorite();
		result.iId = setup.getIconID();
		result.label = setup.getLabel();
		return result;
	}

	/**
	 * Lists and the additional items come back as new mutable collections; absent additional items
	 * become an empty map.
	 */
	public static InventorySetup convertToInventorySetup(InventorySetupSerializable stored)
	{
		Map<Integer, RenroRoItem> additional = new LinkedHashMap<>();
		if (stored.afi != null)
		{
			stored.afi.forEach((id, item) -> additional.put(id, InventorySetupItemSerializable.convertToItem(item)));
		}
		return new InventorySetup(toItems(stored.inv), toItems(stored.eq), toItems(stored.rp), toItems(stored.bp), toItems(stored.qv),
			additional, stored.name, stored.notes, stored.hc, stored.hd, stored.dc, stored.fb, stored.uh, stored.sb, stored.fv, stored.iId, stored.label);
	}

	private static List<InventorySetupItemSerializable> fromItems(List<RenroRoItem> items)
	{
		if (items == null)
		{
			return null;
		}
		List<InventorySetupItemSerializable> result = new ArrayList<>();
		items.forEach(item -> result.add(InventorySetupItemSerializable.convertFromItem(item)));
		return result;
	}

	private static List<RenroRoItem> toItems(List<InventorySetupItemSerializable> items)
	{
		if (items == null)
		{
			return null;
		}
		List<RenroRoItem> result = new ArrayList<>();
		items.forEach(item -> result.add(InventorySetupItemSerializable.convertToItem(item)));
		return result;
	}
}
