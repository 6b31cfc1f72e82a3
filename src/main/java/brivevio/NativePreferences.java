/*
 * Holds one account's farming run choices and converts them to and from JSON stored in the
 * RuneLite profile configuration. read loads the stored string through decode, which falls back to
 * defaults on bad or unknown-schema data and migrates schema 1 fields. save writes only when the
 * given account hash equals the current profile key. normalize runs on every default, decode and
 * save, and patch and crop lookups fall back to built-in defaults when the maps hold no entry.
 */
package brivevio;

import com.google.gson.Gson;

import renroro.MainAccountIdentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.runelite.client.config.ConfigManager;

final class NativePreferences {
    static final String KEY = "nativePreferencesV1", GROUP = "farmruncompanion";
    /**
     * Version tag checked by decode: only 1 and 2 are accepted, and normalize always sets it back
     * to 2.
     */
    int schema = 2;
    boolean limpwurts, snapeGrass, monasteryBerries;
    boolean boostContracts = true, automaticRunningGear = true;
    int herbSeed;
    int minimumTreeXp;
    boolean reserveOneChargeDueling = true, reserveGuildForContracts = true;
    Map<String, Boolean> patches = new LinkedHashMap<>();
    Map<Integer, Boolean> crops = new LinkedHashMap<>();
    List<Integer> herbPriority = new ArrayList<>();
    boolean automaticHerbPriority = false;

    boolean patchEnabled(NativeRules.Patch patch) {
        // A stored per-patch choice wins; without one, defaultPatch decides.
        return patches.getOrDefault(patch.key(), defaultPatch(patch));
    }

    /**
     * Patches at these five locations start disabled, and every other location starts enabled.
     */
    private static boolean defaultPatch(NativeRules.Patch patch) {
        return !Set.of("Troll Stronghold", "Weiss", "Harmony Island", "Farming Guild", "Anglers' Retreat")
                .contains(patch.location);
    }

    boolean cropEnabled(int itemId) {
        // Without a stored choice, three fixed item ids plus every herb seed and tree item id in
        // the rule data default to enabled; any other id defaults to off.
        return crops.getOrDefault(itemId, Set.of(5100, 22879, 5321).contains(itemId)
                || NativeRules.DATA.herbs.stream().anyMatch(seed -> seed.item_id == itemId)
                || NativeRules.DATA.trees.stream().anyMatch(tree -> tree.item_id == itemId));
    }

    /**
     * Keeps the user's order for ids that are real herb seeds and drops unknown ids and repeats,
     * then appends every remaining herb.
     */
    List<Integer> orderedHerbs() {
        LinkedHashSet<Integer> output = new LinkedHashSet<>();
        Set<Integer> valid = new HashSet<>();
        NativeRules.DATA.herbs.forEach(seed -> valid.add(seed.item_id));
        for (Integer itemId : herbPriority) if (valid.contains(itemId)) output.add(itemId);
        // With no valid user entry, item 5295 is put first, ahead of the level-sorted rest.
        if (output.isEmpty()) output.add(5295);
        // Remaining herbs follow, highest level first
        NativeRules.DATA.herbs.stream().sorted(Comparator.comparingInt(seed -> -seed.level))
                .forEach(seed -> output.add(seed.item_id));
        return new ArrayList<>(output);
    }

    void normalize() {
        if (patches == null) patches = new LinkedHashMap<>();
        if (crops == null) crops = new LinkedHashMap<>();
        if (herbPriority == null) herbPriority = new ArrayList<>();
        // Null values are removed because getOrDefault returns a stored null, which would fail
        // when unboxed to the boolean result.
        patches.values().removeIf(Objects::isNull);
        crops.values().removeIf(Objects::isNull);
        // herbPriority is rebuilt as the full ordered list, so afterwards it lists every herb
        // exactly once.
        herbPriority = orderedHerbs();
        minimumTreeXp = Math.max(0, minimumTreeXp);
        schema = 2;
    }

    /**
     * Main accounts start with limpwurts, snapeGrass and monasteryBerries on and the "Oak seed"
     * tree turned off. Both kinds of account start with the three fixed crop ids enabled.
     */
    static NativePreferences defaults(boolean mainAccount) {
        NativePreferences output = new NativePreferences();
        output.limpwurts = mainAccount;
        output.snapeGrass = mainAccount;
        output.monasteryBerries = mainAccount;
        output.crops.put(5100, true);
        output.crops.put(22879, true);
        output.crops.put(5321, true);
        if (mainAccount) NativeRules.DATA.trees.stream().filter(tree -> tree.name.equalsIgnoreCase("Oak seed"))
                .forEach(tree -> output.crops.put(tree.item_id, false));
        output.normalize();
        return output;
    }

    static NativePreferences decode(Gson gson, String value, boolean mainAccount) {
        NativePreferences output = null;
        // Malformed JSON is swallowed and, like a null result, produces the defaults.
        try { output = gson.fromJson(value, NativePreferences.class); } catch (RuntimeException ignored) { }
        if (output == null || output.schema < 1 || output.schema > 2) return defaults(mainAccount);
        // Migrate schema 1 settings
        if (output.schema == 1) {
            if (output.crops == null) output.crops = new LinkedHashMap<>();
            // Schema 1 flags seed crop entries 5100 and 22879 unless entries already exist. A
            // positive herbSeed becomes a one-item priority with automatic ordering off.
            output.crops.putIfAbsent(5100, output.limpwurts);
            output.crops.putIfAbsent(22879, output.snapeGrass);
            if (output.herbSeed > 0) { output.herbPriority = new ArrayList<>(List.of(output.herbSeed)); output.automaticHerbPriority = false; }
        }
        output.normalize();
        return output;
    }

    static NativePreferences read(ConfigManager config, Gson gson, String accountHash) {
        // With no profile key there is no account to read for, so this throws instead of returning
        // defaults.
        if (config.getRSProfileKey() == null)
            throw new IllegalStateException("Log in before editing farming preferences");
        return decode(gson, config.getRSProfileConfiguration(GROUP, KEY),
                MainAccountIdentity.matches(accountHash));
    }

    static boolean save(ConfigManager config, Gson gson, String accountHash, NativePreferences value) {
        // Returns false without writing when the hash is null or differs from the logged-in
        // profile key, so the caller can tell that nothing was stored.
        if (accountHash == null || !accountHash.equals(config.getRSProfileKey())) return false;
        value.normalize();
        config.setRSProfileConfiguration(GROUP, KEY, gson.toJson(value));
        return true;
    }
}
