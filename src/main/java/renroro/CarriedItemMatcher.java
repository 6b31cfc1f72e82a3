/*
 * Decides, for each required setup entry, whether the carried items can cover it. Every match
 * draws from one shared pool of counts, so a carried item is never used twice. Carried ids are
 * first folded to their worn form and summed. Exact entries are matched before fuzzy ones, so
 * fuzzy entries only get what the exact entries leave.
 */
package renroro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches setup quantities against the carried items: exact items first, then fuzzy items, which may also use
 * other items of the same variation group.
 */
public final class CarriedItemMatcher {
    private CarriedItemMatcher() {
    }

    /** Marks each required entry the carried items cannot cover; Standard and Less_Than require the full quantity. */
    public static Map<RenroRoSlotID, List<Boolean>> findMissing(
            Map<RenroRoSlotID, List<RenroRoItem>> required,
            List<RenroRoItem> carried) {
        Map<Integer, Long> counts = new LinkedHashMap<>();
        for (RenroRoItem item : carried) {
            if (item != null && item.getId() > 0 && item.getQuantity() > 0) {
                counts.merge(wornId(item.getId()), (long) item.getQuantity(), Long::sum);
            }
        }

        Map<RenroRoSlotID, List<Boolean>> missing = new EnumMap<>(RenroRoSlotID.class);
        // Every entry starts as not missing. Null items and ids of 0 or less are never checked, so
        // they stay false.
        required.forEach((slot, items) -> missing.put(slot,
                new ArrayList<>(Collections.nCopies(items == null ? 0 : items.size(), false))));

        for (boolean fuzzyPass : new boolean[] {false, true}) {
            for (Map.Entry<RenroRoSlotID, List<RenroRoItem>> entry : required.entrySet()) {
                List<RenroRoItem> entries = entry.getValue();
                if (entries == null) continue;
                for (int i = 0; i < entries.size(); i++) {
                    RenroRoItem item = entries.get(i);
                    if (item == null || item.getId() <= 0 || item.isFuzzy() != fuzzyPass) continue;
                    long quantityLeft = requiredQuantity(item);
                    int worn = wornId(item.getId());
                    quantityLeft -= consume(counts, worn, quantityLeft);
                    if (quantityLeft > 0 && fuzzyPass) {
                        int group = RenroRoVariationMapping.map(worn);
                        // consume only rewrites keys that are already present, so the key set does
                        // not change while it is iterated. Other members of the group are tried in
                        // the order they were first carried.
                        for (int candidate : counts.keySet()) {
                            if (quantityLeft == 0) break;
                            if (candidate == worn ||
                                    RenroRoVariationMapping.map(candidate) != group) continue;
                            quantityLeft -= consume(counts, candidate, quantityLeft);
                        }
                    }
                    missing.get(entry.getKey()).set(i, quantityLeft > 0);
                }
            }
        }
        return missing;
    }

    /**
     * Example: a Standard entry of 100 against 60 carried leaves 40 and is missing, while the same
     * entry under another compare mode needs only 1 and is met. A quantity of 0 still needs 1.
     */
    private static long requiredQuantity(RenroRoItem item) {
        return item.getStackCompare() == RenroRoStackCompareID.Standard
                || item.getStackCompare() == RenroRoStackCompareID.Less_Than
                ? Math.max(1, item.getQuantity()) : 1;
    }

    /**
     * Takes up to maximum from one id's count and returns how much it took, so callers subtract
     * the result from what they still need.
     */
    private static long consume(Map<Integer, Long> counts, int id, long maximum) {
        long available = counts.getOrDefault(id, 0L);
        long used = Math.min(available, maximum);
        if (used > 0) counts.put(id, available - used);
        return used;
    }

    private static int wornId(int id) {
        return RenroRoVariationMapping.INVERTED_WORN_ITEMS.getOrDefault(id, id);
    }
}
