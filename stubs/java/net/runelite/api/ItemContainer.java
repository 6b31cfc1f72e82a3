/* Stand-in of the host's API for this project: an item container (inventory, equipment, bank …). */
package net.runelite.api;

public interface ItemContainer
{
	Item[] getItems();

	boolean contains(int itemId);
}
