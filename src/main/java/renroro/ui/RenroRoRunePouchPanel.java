/*
 * The rune pouch's four slots as the game keeps them: for slot i, the varbit at index i of the
 * first list holds the rune type (mapped to an item id by enum 982) and the one at index i of the
 * second list the quantity.
 */
package renroro.ui;

import java.util.List;

public class RenroRoRunePouchPanel
{
	public static final List<Integer> RUNE_POUCH_RUNE_VARBITS = List.of(29, 1622, 1623, 14285);
	public static final List<Integer> RUNE_POUCH_AMOUNT_VARBITS = List.of(1624, 1625, 1626, 14286);

	private RenroRoRunePouchPanel()
	{
	}
}
