/*
 * Ranks run-energy potion ids into three tiers by where they sit in a fixed list of twelve, four
 * ids to a tier.
 */
package renroro;

import java.util.List;

/** Interchangeable run-energy restore potions, strongest tier first. */
final class RunEnergyPotions
{
	static final int BASE = 3016;
	static final List<Integer> IDS = List.of(
		12625, 12627, 12629, 12631,
		3016, 3018, 3020, 3022,
		3008, 3010, 3012, 3014);

	static int tier(int itemId)
	{
		int index = IDS.indexOf(itemId);
		// Indexes 0 to 3 give tier 2, 4 to 7 tier 1 and 8 to 11 tier 0; 3018 at index 5 gives 2 -
		// 1 = 1, and an unlisted id gives -1.
		return index < 0 ? -1 : 2 - index / 4;
	}

	private RunEnergyPotions()
	{
	}
}
