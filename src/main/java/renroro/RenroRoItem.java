/*
 * One entry of a setup: an item id with its name and quantity, whether any variation of the item
 * will do (fuzzy), and how the carried stack is compared. An id of -1 marks an empty slot.
 */
package renroro;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
public class RenroRoItem
{
	private final int id;
	@Setter
	private String name;
	private final int quantity;
	@Setter
	private boolean fuzzy;
	private final RenroRoStackCompareID stackCompare;

	/**
	 * A new empty slot each call, so callers may change it without touching other slots.
	 */
	public static RenroRoItem getDummyItem()
	{
		return new RenroRoItem(-1, "", 0, false, RenroRoStackCompareID.None);
	}
}
