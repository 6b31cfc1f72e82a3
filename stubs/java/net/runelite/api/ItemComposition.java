/* Stand-in of the host's API for this project: an item's definition. */
package net.runelite.api;

public interface ItemComposition
{
	int getId();

	String getName();

	boolean isStackable();

	/** The noted form's template id, or -1 for an unnoted item. */
	int getNote();

	/** The placeholder's template id, or -1 for an item that is no placeholder. */
	int getPlaceholderTemplateId();

	int getPlaceholderId();

	String[] getInventoryActions();
}
