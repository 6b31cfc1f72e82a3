/*
 * Unit-tests CarriedItemMatcher.findMissing and InventorySetupLocalSync.validate without starting
 * the client. findMissing maps each slot group to one missing flag per required entry, given a
 * flat list of carried items. validate either returns the request's setup or throws
 * IllegalArgumentException. item and request build the inputs.
 */
package renroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import renroro.serialization.InventorySetupPortable;
import renroro.serialization.InventorySetupSerializable;

class RenroRoRulesTest
{
	@Test
	void exactEntriesClaimCarriedItemsBeforeFuzzyOnesWhichTakeTheirGroup()
	{
		// The required list has a fuzzy Ring of dueling(8) first and an exact Ring of dueling(2)
		// second.
		Map<RenroRoSlotID, List<RenroRoItem>> required = Map.of(RenroRoSlotID.INVENTORY, List.of(item(2552, 1, true, RenroRoStackCompareID.None), item(2564, 1, false, RenroRoStackCompareID.None)));
		// Only ring (2) is carried, so the exact entry claims it and the fuzzy entry is left
		// missing. This gives [true, false] even though ring (2) alone could satisfy the fuzzy
		// entry.
		assertEquals(List.of(true, false), CarriedItemMatcher.findMissing(required, List.of(item(2564, 1, false, RenroRoStackCompareID.None))).get(RenroRoSlotID.INVENTORY));
		// The extra carried id 2560 satisfies the fuzzy entry, so neither entry is missing.
		assertEquals(List.of(false, false), CarriedItemMatcher.findMissing(required, List.of(item(2564, 1, false, RenroRoStackCompareID.None), item(2560, 1, false, RenroRoStackCompareID.None))).get(RenroRoSlotID.INVENTORY));
	}

	@Test
	void standardNeedsTheWholeStackOthersOneAndWornIdsCount()
	{
		// The entries are coins compared Standard for 100, id 560 compared Greater_Than for 50,
		// and one worn id.
		Map<RenroRoSlotID, List<RenroRoItem>> required = Map.of(
			RenroRoSlotID.INVENTORY, List.of(item(995, 100, false, RenroRoStackCompareID.Standard), item(560, 50, false, RenroRoStackCompareID.Greater_Than)),
			RenroRoSlotID.EQUIPMENT, List.of(item(13280, 1, false, RenroRoStackCompareID.None)));
		Map<RenroRoSlotID, List<Boolean>> missing = CarriedItemMatcher.findMissing(required,
			List.of(item(995, 60, false, RenroRoStackCompareID.None), item(560, 1, false, RenroRoStackCompareID.None), item(13342, 1, false, RenroRoStackCompareID.None)));
		// 60 coins fall short of the Standard 100. One of id 560 is enough for its Greater_Than
		// entry.
		assertEquals(List.of(true, false), missing.get(RenroRoSlotID.INVENTORY));
		// The worn entry for 13280 is satisfied by the carried 13342, as the expectation shows.
		assertEquals(List.of(false), missing.get(RenroRoSlotID.EQUIPMENT));
	}

	@Test
	void validateAcceptsFuzzyVariationsInTheLayoutAndRejectsUnsafeRequests()
	{
		// The setup's fuzzy 2552 lets the layout hold 2564 as well, and an empty position (-1) is
		// also accepted.
		assertEquals("Herb Run", InventorySetupLocalSync.validate(request("ok-1", "create", 2552, 2564, -1)).getName());
		// An id containing a path step is rejected.
		assertThrows(IllegalArgumentException.class, () -> InventorySetupLocalSync.validate(request("../ok", "create")));
		// A delete built by this helper is rejected.
		assertThrows(IllegalArgumentException.class, () -> InventorySetupLocalSync.validate(request("ok-2", "delete")));
		// A layout naming 952, which the setup lacks, is rejected.
		assertThrows(IllegalArgumentException.class, () -> InventorySetupLocalSync.validate(request("ok-3", "create", 952)));
	}

	private static RenroRoItem item(int id, int quantity, boolean fuzzy, RenroRoStackCompareID compare)
	{
		return new RenroRoItem(id, "", quantity, fuzzy, compare);
	}

	private static InventorySetupLocalSync.Request request(String id, String operation, int... layout)
	{
		// The setup has 28 dummy inventory slots and 14 dummy equipment slots. Only slot 0 is
		// filled, with a fuzzy 2552.
		List<RenroRoItem> inventory = new ArrayList<>(Collections.nCopies(28, RenroRoItem.getDummyItem()));
		inventory.set(0, item(2552, 1, true, RenroRoStackCompareID.None));
		InventorySetup setup = new InventorySetup(inventory, new ArrayList<>(Collections.nCopies(14, RenroRoItem.getDummyItem())), null, null, null,
			new HashMap<>(), "Herb Run", "", Color.RED, true, null, true, false, 0, false, -1, "");
		InventorySetupLocalSync.Request request = new InventorySetupLocalSync.Request();
		request.id = id;
		request.account = "Fernwood";
		request.profile = "default";
		request.operation = operation;
		// The portable form pairs the serialized setup with the layout ids passed in.
		request.portable = new InventorySetupPortable(InventorySetupSerializable.convertFromInventorySetup(setup), layout);
		return request;
	}
}
