/*
 * The parts of a setup that hold items, used to key per-part results such as the missing entries.
 */
package renroro;

public enum RenroRoSlotID
{
	INVENTORY,
	EQUIPMENT,
	RUNE_POUCH,
	BOLT_POUCH,
	QUIVER
}
