/*
 * Groups items that differ only in charges or doses, so a fuzzy setup entry accepts any member of
 * its group: map gives a group's base id, getVariations a base id's members, both from the
 * client's ItemVariationMapping. INVERTED_WORN_ITEMS maps an item's bank id to the different id it
 * has while worn.
 */
package renroro;

import java.util.Collection;
import java.util.Map;

import net.runelite.client.game.ItemVariationMapping;

public final class RenroRoVariationMapping
{
	/** Max cape. */
	public static final Map<Integer, Integer> INVERTED_WORN_ITEMS = Map.of(13280, 13342);

	private RenroRoVariationMapping()
	{
	}

	public static int map(int itemId)
	{
		return ItemVariationMapping.map(itemId);
	}

	/** The members of the group whose base id this is; any other id has only itself. */
	public static Collection<Integer> getVariations(int baseId)
	{
		return ItemVariationMapping.getVariations(baseId);
	}
}
