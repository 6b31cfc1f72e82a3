/*
 * Pairs a snapshot of carried items with CarriedItemMatcher's verdict for each entry of a setup.
 * capture joins inventory, equipment and any rune pouch, bolt pouch or quiver contents into one
 * list and maps each setup section to its slot. The constructor computes missing once, and
 * bankSlots then reads that result back for each entry.
 */
package renroro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Captures the carried items, including rune pouch, bolt pouch and quiver contents, and which setup entries are missing. */
public final class CarriedItemStatus {
    public final Map<RenroRoSlotID, List<Boolean>> missing;
    public final boolean quiverCarried;
    private final Map<RenroRoSlotID, List<RenroRoItem>> required;

    private CarriedItemStatus(Map<RenroRoSlotID, List<RenroRoItem>> required,
            List<RenroRoItem> carried, boolean quiverCarried) {
        this.required = required;
        missing = CarriedItemMatcher.findMissing(required, carried);
        this.quiverCarried = quiverCarried;
    }

    public static CarriedItemStatus capture(InventorySetup setup, List<RenroRoItem> inventory,
            List<RenroRoItem> equipment, RenroRoAmmoHandler ammo) {
        List<RenroRoItem> carried = new ArrayList<>(inventory);
        carried.addAll(equipment);
        // The pouch contents are looked up in the combined inventory and equipment list before any
        // extras are added, while the quiver lookup gets the two lists separately.
        List<RenroRoItem> runePouch = ammo.getRunePouchDataIfInContainer(carried);
        List<RenroRoItem> boltPouch = ammo.getBoltPouchDataIfInContainer(carried);
        List<RenroRoItem> quiver = ammo.getQuiverDataIfInSetup(inventory, equipment);
        for (List<RenroRoItem> extra : Arrays.asList(runePouch, boltPouch, quiver)) {
            if (extra != null) carried.addAll(extra);
        }

        Map<RenroRoSlotID, List<RenroRoItem>> required = new EnumMap<>(RenroRoSlotID.class);
        required.put(RenroRoSlotID.INVENTORY, setup.getInventory());
        required.put(RenroRoSlotID.EQUIPMENT, setup.getEquipment());
        required.put(RenroRoSlotID.RUNE_POUCH, setup.getRune_pouch());
        required.put(RenroRoSlotID.BOLT_POUCH, setup.getBoltPouch());
        required.put(RenroRoSlotID.QUIVER, setup.getQuiver());
        // quiverCarried is true exactly when the quiver lookup returned contents.
        return new CarriedItemStatus(required, carried, quiver != null);
    }

    public List<Map<String, Object>> bankSlots() {
        List<Map<String, Object>> slots = new ArrayList<>();
        // Sections are listed with equipment first, so the result follows this order rather than
        // the order of the required map.
        for (RenroRoSlotID location : List.of(RenroRoSlotID.EQUIPMENT,
                RenroRoSlotID.INVENTORY, RenroRoSlotID.RUNE_POUCH,
                RenroRoSlotID.BOLT_POUCH, RenroRoSlotID.QUIVER)) {
            List<RenroRoItem> entries = required.get(location);
            if (entries == null) continue;
            // Index i matches the same position in missing, since both come from one required
            // list. Skipped entries keep that alignment because the index still advances past
            // them.
            for (int i = 0; i < entries.size(); i++) {
                RenroRoItem item = entries.get(i);
                if (item == null || item.getId() <= 0) continue;
                slots.add(Map.of("id", item.getId(), "quantity", item.getQuantity(),
                        "fuzzy", item.isFuzzy(), "missing", missing.get(location).get(i)));
            }
        }
        return slots;
    }
}
