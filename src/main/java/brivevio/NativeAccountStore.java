/*
 * Keeps a per-RuneScape-profile snapshot of bank, seed vault and tool leprechaun contents, saved
 * as JSON in RuneLite profile configuration. tick runs the lifecycle: it resets on logout or
 * profile change, loads and validates the saved JSON, waits out a two-tick warmup, then captures
 * container contents queued during the warmup and reads the leprechaun counters. changed receives
 * container updates, varChanged forwards varbit changes to the leprechaun tracker, and snapshot
 * combines the stored counts with live inventory and equipment into a NativeStock.
 */
package brivevio;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.events.VarbitChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.config.ConfigManager;

@Singleton
final class NativeAccountStore
{
    /**
     * The schema field inside the JSON must be 1, or the saved data is discarded on load.
     */
    private static final String GROUP = "farmruncompanion", KEY = "nativeSupplySnapshotV1";
    @Inject private Client client;
    @Inject private ConfigManager config;
    @Inject private Gson gson;
    /**
     * Profile key whose data is loaded in stored; null means nothing is loaded.
     */
    private String profile;
    private Stored stored;
    /**
     * Counts ticks since the last reset; captures and snapshot wait until it reaches 2.
     */
    private int warmup;
    private final NativeLeprechaun leprechaun = new NativeLeprechaun();
    /**
     * Set when a leprechaun capture saves new values; takeStorageChanged reads it and clears it.
     */
    private boolean storageChanged;
    /**
     * Item arrays that arrive during warmup, keyed by container id; a later update for the same
     * container replaces the earlier one.
     */
    private final Map<Integer, Item[]> pending = new HashMap<>();

    /**
     * The shape Gson serialises. The observedAt fields hold epoch seconds, and 0 means the
     * container was never seen, which snapshot turns into false presence flags.
     */
    static final class Stored
    {
        int schema = 1, storedBucketType, storedBucketCharges;
        String profile;
        long bankObservedAt, vaultObservedAt;
        Map<Integer, Integer> leprechaun = new HashMap<>(), bank = new HashMap<>(), vault = new HashMap<>();
        Map<Integer, Long> leprechaunObservedAt = new HashMap<>();
    }

    /**
     * Clears only the in-memory state; the saved configuration is left unchanged.
     */
    void reset()
    {
        profile = null;
        stored = null;
        warmup = 0;
        pending.clear();
        leprechaun.reset();
        storageChanged = false;
    }

    boolean tick()
    {
        // Logging out or losing the profile key resets the store, which drops any queued
        // containers.
        if (client.getGameState() != GameState.LOGGED_IN || client.getLocalPlayer() == null || config.getRSProfileKey() == null)
        {
            reset();
            return false;
        }
        String key = config.getRSProfileKey();
        // A new profile key clears the old state before that profile's saved data is loaded.
        if (!key.equals(profile))
        {
            reset();
            profile = key;
            try
            {
                // Malformed JSON throws and is treated like missing data, which triggers a fresh
                // Stored.
                stored = gson.fromJson(config.getRSProfileConfiguration(GROUP, KEY), Stored.class);
            }
            catch (RuntimeException ignored)
            {
                stored = null;
            }
            // The saved data is discarded if the schema or profile does not match, a map fails
            // valid, or an observation time lies more than 30 seconds in the future.
            if (stored == null || stored.schema != 1 || !key.equals(stored.profile) || !valid(stored.bank)
                    || !valid(stored.vault)
                    || stored.bankObservedAt > System.currentTimeMillis() / 1000 + 30
                    || stored.vaultObservedAt > System.currentTimeMillis() / 1000 + 30)
            {
                stored = new Stored();
                stored.profile = key;
            }
        }
        // The leprechaun map is checked on every tick and emptied if it holds an id outside
        // NativeLeprechaun.IDS.
        if (stored.leprechaun == null || !valid(stored.leprechaun)
                || !NativeLeprechaun.IDS.containsAll(stored.leprechaun.keySet()))
            stored.leprechaun = new HashMap<>();
        if (stored.leprechaunObservedAt == null) stored.leprechaunObservedAt = new HashMap<>();
        // The first tick after a reset increments warmup to 1 and stops here; the second tick
        // reaches 2 and captures.
        if (++warmup < 2) return false;
        // Queued containers are captured once after warmup and then the queue is emptied.
        for (Map.Entry<Integer, Item[]> entry : new HashMap<>(pending).entrySet())
            capture(entry.getKey(), entry.getValue());
        pending.clear();
        captureLeprechaun();
        return true;
    }

    /**
     * A profile change is handled through tick before the event reaches the leprechaun tracker,
     * whose ready check captureLeprechaun relies on.
     */
    void varChanged(VarbitChanged event)
    {
        if (client.getGameState() != GameState.LOGGED_IN || config.getRSProfileKey() == null) return;
        if (!Objects.equals(profile, config.getRSProfileKey())) tick();
        leprechaun.changed(client, event);
    }

    /**
     * Read-and-clear, so each saved leprechaun change is reported once.
     */
    boolean takeStorageChanged()
    {
        boolean result = storageChanged;
        storageChanged = false;
        return result;
    }

    // Reads the tool leprechaun counters while the storage widget is open or a counter has settled
    private void captureLeprechaun()
    {
        // While this widget is shown, every counter is read; otherwise only counters the tracker
        // reports as ready.
        Widget stash = client.getWidget(125, 0);
        boolean visible = stash != null && !stash.isHidden();
        boolean changed = false;
        for (int[] counter : NativeLeprechaun.COUNTERS)
        {
            if (!visible && !leprechaun.ready(counter)) continue;
            Map<Integer, Integer> values = NativeLeprechaun.decode(counter, client::getVarbitValue);
            // The counter whose first id is 22993 also stores the bucket type and charges read
            // from varbits 7915 and 7916.
            if (counter[0] == 22993)
            {
                int type = client.getVarbitValue(7915);
                int charges = client.getVarbitValue(7916);
                if (stored.storedBucketType != type || stored.storedBucketCharges != charges)
                {
                    stored.storedBucketType = type;
                    stored.storedBucketCharges = charges;
                    changed = true;
                }
            }
            // The whole id family is replaced, so an id absent from the new decode is removed
            // rather than keeping its old count.
            Set<Integer> family = NativeLeprechaun.family(counter[0]);
            Map<Integer, Integer> previous = new HashMap<>();
            for (int id : family) if (stored.leprechaun.containsKey(id)) previous.put(id, stored.leprechaun.get(id));
            // A counter never observed before is saved even when its values match, so that it gets
            // an observation time.
            if (!previous.equals(values) || !stored.leprechaunObservedAt.containsKey(counter[0]))
            {
                family.forEach(stored.leprechaun::remove);
                stored.leprechaun.putAll(values);
                stored.leprechaunObservedAt.put(counter[0], System.currentTimeMillis() / 1000);
                changed = true;
            }
        }
        // All counter changes in one pass are saved with a single write.
        if (changed)
        {
            storageChanged = true;
            config.setRSProfileConfiguration(GROUP, KEY, gson.toJson(stored));
        }
    }

    /**
     * A map is rejected if it is null, has more than 2000 entries, or has any null or non-positive
     * key or value.
     */
    private static boolean valid(Map<Integer, Integer> values)
    {
        return values != null && values.size() <= 2000 && values.entrySet().stream().allMatch(e ->
                e.getKey() != null && e.getKey() > 0 && e.getValue() != null && e.getValue() > 0);
    }

    void changed(int containerId, ItemContainer container)
    {
        // The first container event can load the profile before tick has done so.
        if (profile == null && client.getGameState() == GameState.LOGGED_IN && config.getRSProfileKey() != null) tick();
        // 95 is the bank, 626 the seed vault
        if ((containerId != 95 && containerId != 626) || container == null
                || client.getGameState() != GameState.LOGGED_IN || profile == null
                || !profile.equals(config.getRSProfileKey())) return;
        // During warmup a clone of the items is queued; afterwards the items are captured
        // immediately.
        if (warmup < 2) pending.put(containerId, container.getItems().clone());
        else capture(containerId, container.getItems());
    }

    /**
     * The filtered counts replace the bank or vault map as a whole, along with its observation
     * time, and the result is saved at once.
     */
    private void capture(int containerId, Item[] items)
    {
        Map<Integer, Integer> counts = NativeStock.filter(items, client::getItemDefinition);
        long now = System.currentTimeMillis() / 1000;
        if (containerId == 95)
        {
            stored.bank = counts;
            stored.bankObservedAt = now;
        }
        else
        {
            stored.vault = counts;
            stored.vaultObservedAt = now;
        }
        config.setRSProfileConfiguration(GROUP, KEY, gson.toJson(stored));
    }

    NativeStock snapshot()
    {
        // Throws until a profile is loaded, the warmup is over and the key still matches.
        if (stored == null || warmup < 2 || !Objects.equals(profile, config.getRSProfileKey()))
            throw new IllegalStateException("Waiting for account observations");
        Map<Integer, Integer> inventory = new HashMap<>();
        // 93 is the inventory, 94 the worn equipment
        for (int id : new int[]{93, 94})
        {
            ItemContainer container = client.getItemContainer(id);
            // Inventory and equipment counts for the same item are added together; addExact throws
            // on int overflow.
            if (container != null) NativeStock.filter(container.getItems(), client::getItemDefinition)
                    .forEach((item, count) -> inventory.merge(item, count, Math::addExact));
        }
        // The stored counts are filtered again with the current item definitions before use.
        return new NativeStock(profile, refilter(stored.bank), refilter(stored.vault), inventory,
                stored.bankObservedAt > 0, stored.vaultObservedAt > 0, stored.leprechaun,
                stored.storedBucketType, stored.storedBucketCharges);
    }

    /**
     * The map is rebuilt into Item objects so that it passes through the same NativeStock.filter
     * as live containers.
     */
    private Map<Integer, Integer> refilter(Map<Integer, Integer> counts)
    {
        return NativeStock.filter(counts.entrySet().stream()
                .map(e -> new Item(e.getKey(), e.getValue())).toArray(Item[]::new), client::getItemDefinition);
    }
}
