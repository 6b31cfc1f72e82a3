/*
 * Reads what carried ammunition containers hold. The rune pouch's four slots come from its varbits
 * and enum 982 whenever one of the rune pouches is in the given items. The bolt pouch's and the
 * quiver's contents are not kept in any value this plug-in reads, so those lookups give null like
 * an uncarried container.
 */
package renroro;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.EnumComposition;

import renroro.ui.RenroRoRunePouchPanel;

public class RenroRoAmmoHandler
{
	/** The rune pouch ids, the same ones the picker's differences overlay checks. */
	private static final Set<Integer> RUNE_POUCHES = Set.of(12791, 24416, 27281, 27509);

	private final Client client;

	RenroRoAmmoHandler(Client client)
	{
		this.client = client;
	}

	/**
	 * The runes in the pouch, empty slots left out, or null when no rune pouch is among the items.
	 */
	public List<RenroRoItem> getRunePouchDataIfInContainer(List<RenroRoItem> items)
	{
		if (items.stream().noneMatch(item -> item != null && RUNE_POUCHES.contains(item.getId())))
		{
			return null;
		}
		EnumComposition runeIds = client.getEnum(982);
		List<RenroRoItem> runes = new ArrayList<>();
		for (int slot = 0; slot < 4; slot++)
		{
			int rune = client.getVarbitValue(RenroRoRunePouchPanel.RUNE_POUCH_RUNE_VARBITS.get(slot));
			int quantity = client.getVarbitValue(RenroRoRunePouchPanel.RUNE_POUCH_AMOUNT_VARBITS.get(slot));
			if (rune > 0 && quantity > 0)
			{
				runes.add(new RenroRoItem(runeIds.getIntValue(rune), "", quantity, false, RenroRoStackCompareID.None));
			}
		}
		return runes;
	}

	public List<RenroRoItem> getBoltPouchDataIfInContainer(List<RenroRoItem> items)
	{
		return null;
	}

	public List<RenroRoItem> getQuiverDataIfInSetup(List<RenroRoItem> inventory, List<RenroRoItem> equipment)
	{
		return null;
	}
}
