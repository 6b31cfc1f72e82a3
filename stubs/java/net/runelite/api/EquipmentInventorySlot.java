/* Stand-in of the host's API for this project: the equipment slots the project names, by index in the equipment container. */
package net.runelite.api;

public enum EquipmentInventorySlot
{
	HEAD(0),
	CAPE(1),
	WEAPON(3),
	BODY(4),
	LEGS(7),
	GLOVES(9),
	BOOTS(10),
	RING(12);

	private final int slotIdx;

	EquipmentInventorySlot(int slotIdx)
	{
		this.slotIdx = slotIdx;
	}

	public int getSlotIdx()
	{
		return slotIdx;
	}
}
