/*
 * The stored form of one setup entry: id, quantity q, fuzzy flag f and stack compare sc. An empty
 * slot is stored as null rather than as an entry. Absent keys read as quantity 1, not fuzzy and
 * compare None, so a plain Gson reading a request file gets the same entry as the type adapter.
 */
package renroro.serialization;

import renroro.RenroRoItem;
import renroro.RenroRoStackCompareID;

public class InventorySetupItemSerializable
{
	int id;
	int q = 1;
	boolean f;
	RenroRoStackCompareID sc = RenroRoStackCompareID.None;

	InventorySetupItemSerializable()
	{
	}

	InventorySetupItemSerializable(int id, int q, boolean f, RenroRoStackCompareID sc)
	{
		this.id = id;
		this.q = q;
		this.f = f;
		this.sc = sc;
	}

	/**
	 * Null for an absent entry or an empty slot (id 0 or below).
	 */
	static InventorySetupItemSerializable convertFromItem(RenroRoItem item)
	{
		return item == null || item.getId() <= 0 ? null
			: new InventorySetupItemSerializable(item.getId(), item.getQuantity(), item.isFuzzy(), item.getStackCompare());
	}

	/**
	 * Names are not stored; the entry gets an empty name until the plug-in names it.
	 */
	static RenroRoItem convertToItem(InventorySetupItemSerializable item)
	{
		return item == null ? RenroRoItem.getDummyItem()
			: new RenroRoItem(item.id, "", item.q, item.f, item.sc == null ? RenroRoStackCompareID.None : item.sc);
	}
}
