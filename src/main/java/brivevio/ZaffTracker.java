/*
 * Works out the day on which Zaff's daily staves were claimed, from a flag and from the coins and
 * staves sampled on each call to read. observe keeps the previous sample, so it must see samples
 * in order. The first sample only seeds claimedDay from the flag.
 */
package brivevio;

import net.runelite.api.Client;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.coords.WorldPoint;

/** Tracks the day on which Zaff's daily staves were claimed, from observed flag and inventory changes. */
final class ZaffTracker {
    private boolean initialized;
    private int previousFlag, previousCoins, previousStaves;
    private long claimedDay = -1;

    void reset() { initialized = false; claimedDay = -1; }

    long observe(int flag, int coins, int staves, boolean nearZaff, long observedDay) {
        if (!initialized) {
            claimedDay = flag == 1 ? observedDay : -1;
            previousCoins = coins;
            previousStaves = staves;
            initialized = true;
        } else if (flag == 1 && previousFlag == 0) {
            claimedDay = observedDay;
        }
        // Bought staves near the shop at 7000 coins each
        if (nearZaff && staves > previousStaves && previousCoins - coins ==
                (staves - previousStaves) * 7000) {
            claimedDay = observedDay;
        }
        previousFlag = flag;
        previousCoins = coins;
        previousStaves = staves;
        return claimedDay;
    }

    long read(Client client, int flag, long now) {
        int coins = 0, staves = 0;
        ItemContainer inventory = client.getItemContainer(InventoryID.INVENTORY);
        if (inventory != null) for (Item item : inventory.getItems()) {
            if (item.getId() == 995) coins += item.getQuantity();
            if (item.getId() == 1391 || item.getId() == 1392) staves += item.getQuantity();
        }
        boolean nearZaff = client.getLocalPlayer().getWorldLocation()
                .distanceTo(new WorldPoint(3203, 3434, 0)) <= 15;
        // Integer division of now by 86,400 gives a whole-day index, so now must be in seconds.
        return observe(flag, coins, staves, nearZaff, now / 86_400L);
    }
}
