/*
 * Builds a per-patch snapshot of farming state for route targets by reusing the active
 * time-tracking plugin's FarmingTracker. read finds that plugin and walks each target's regions.
 * It matches a patch by region id, varbit and implementation name, then fills a State from the
 * tracker's prediction through reflection. When the local player is within 25 tiles in the same
 * non-instanced region, the live varbit decode replaces the prediction, and stored compost config
 * sets caredFor. target converts rule patches into the RoutePlan.Patch keys that read uses.
 */
package brivevio;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.timetracking.TimeTrackingPlugin;
import net.runelite.client.plugins.timetracking.farming.CompostState;
import net.runelite.client.plugins.timetracking.farming.FarmingPatch;
import net.runelite.client.plugins.timetracking.farming.FarmingRegion;
import net.runelite.client.plugins.timetracking.farming.FarmingTracker;
import net.runelite.client.plugins.timetracking.farming.PatchImplementation;
import net.runelite.client.plugins.timetracking.farming.Produce;

final class NativePatchStates {
    /**
     * Mutable result per target. known stays false when no matching patch or prediction gave a
     * produce, so growing and due both return false for it. readyAt holds the predicted epoch
     * second, with 0 meaning no usable estimate.
     */
    static final class State {
        String produce, state;
        long readyAt;
        boolean known, mature, healthCheck;
        Boolean caredFor;
        /**
         * Growing needs a known non-weed crop in GROWING that is not mature and has either no
         * estimate or an estimate later than now. For example, readyAt 1000 with now 1200 is not
         * growing.
         */
        boolean growing(long now) { return known && !"WEEDS".equals(produce) && "GROWING".equals(state) && !mature && (readyAt == 0 || readyAt > now); }
        /**
         * Among known patches, due is the exact complement of growing, so weeds, any state other
         * than GROWING, or a passed estimate all count as due.
         */
        boolean due(long now) { return known && !growing(now); }
    }
    /**
     * Reflection helper from CompanionPatchReader that supplies the region lookup and the patch
     * and implementation accessors used below.
     */
    private final CompanionPatchReader.NativeApi api = new CompanionPatchReader.NativeApi();

    Map<String, State> read(Client client, PluginManager plugins, ConfigManager config,
            Collection<RoutePlan.Patch> targets) {
        Map<String, State> output = new HashMap<>();
        // Only an enabled time-tracking plugin is used; if none is active, the empty map is
        // returned with no entry for any target.
        Optional<Plugin> plugin = plugins.getPlugins().stream()
                .filter(item -> item instanceof TimeTrackingPlugin && plugins.isPluginActive(item)).findFirst();
        if (plugin.isEmpty()) return output;
        FarmingTracker tracker = plugin.get().getInjector().getInstance(FarmingTracker.class);
        Object global = api.world();
        try {
            // predictPatch is looked up by its FarmingPatch parameter type. A missing method or
            // class lands in the catch and becomes an IllegalStateException.
            Method predictPatch = FarmingTracker.class.getMethod("predictPatch",
                    Class.forName("net.runelite.client.plugins.timetracking.farming.FarmingPatch"));
            for (RoutePlan.Patch target : targets) {
            // Each target gets its entry before matching, so a target with no matching patch still
            // appears, with known false.
            State state = new State(); output.put(target.key, state);
            for (FarmingRegion region : api.regions(global, target.point())) {
                // A patch counts only when region id, varbit and implementation name all equal the
                // target's. Any later match writes into the same State.
                if (region.getRegionID() != target.region) continue;
                for (FarmingPatch patch : region.getPatches()) {
                    if ((int) api.call(api.varbit, patch) != target.varbit) continue;
                    PatchImplementation implementation = (PatchImplementation) api.call(api.implementation, patch);
                    if (!implementation.name().equals(target.type)) continue;
                    state.healthCheck = implementation.isHealthCheckRequired();
                    Object projection = predictPatch.invoke(tracker, patch);
                    if (projection != null) {
                        Class<?> projectionClass = projection.getClass();
                        // The prediction's getters are found by name on its runtime class and made
                        // accessible before being invoked.
                        Method produce = projectionClass.getDeclaredMethod("getProduce");
                        Method cropState = projectionClass.getDeclaredMethod("getCropState");
                        Method doneEstimate = projectionClass.getDeclaredMethod("getDoneEstimate");
                        produce.setAccessible(true); cropState.setAccessible(true); doneEstimate.setAccessible(true);
                        Produce produceValue = (Produce) produce.invoke(projection);
                        state.produce = produceValue == null ? null : produceValue.name();
                        state.state = cropState.invoke(projection).toString();
                        long doneAt = (long) doneEstimate.invoke(projection);
                        // Zero, negative and Long.MAX_VALUE estimates are stored as 0, meaning no
                        // estimate. For example, a done estimate of Long.MAX_VALUE gives readyAt
                        // 0.
                        state.readyAt = doneAt > 0 && doneAt < Long.MAX_VALUE ? doneAt : 0;
                        state.known = state.produce != null;
                        // Mature when HARVESTABLE, or when a positive estimate is at or before the
                        // current epoch second. For example, readyAt 500 with the clock at 600 is
                        // mature even though the state still reads GROWING.
                        state.mature = "HARVESTABLE".equals(state.state) || state.readyAt > 0 && state.readyAt <= System.currentTimeMillis() / 1000L;
                    }
                    // Nearby, outside instances, the live varbit overrides the prediction
                    Player player = client.getLocalPlayer();
                    WorldPoint location = player == null ? null : player.getWorldLocation();
                    if (location != null && !client.isInInstancedRegion() && location.getRegionID() == target.region
                            && location.distanceTo(target.point()) <= 25) {
                        Object live = api.call(api.decode, implementation, client.getVarbitValue(target.varbit));
                        if (live != null) {
                            Produce produce = (Produce) api.call(api.produce, live);
                            state.produce = produce.name();
                            state.state = api.call(api.state, live).toString();
                            state.known = true;
                            // Weeds are never mature live. Otherwise HARVESTABLE counts, and so
                            // does GROWING at or past the last stage index; with 4 stages, a stage
                            // value of 3 is mature.
                            state.mature = produce != Produce.WEEDS && ("HARVESTABLE".equals(state.state)
                                    || "GROWING".equals(state.state)
                                    && (int) api.call(api.stage, live) >= produce.getStages() - 1);
                            // A mature or non-growing live state clears any predicted estimate,
                            // while a still-growing one keeps it.
                            if (state.mature || !"GROWING".equals(state.state)) state.readyAt = 0;
                        }
                    }
                    // Compost is read from the time-tracking profile config under the target key.
                    // Ultracompost and supercompost give true, any other stored value gives false,
                    // and no value leaves caredFor null.
                    CompostState compost = config.getRSProfileConfiguration("timetracking",
                            target.key + ".compost", CompostState.class);
                    if (compost != null) state.caredFor = compost == CompostState.ULTRACOMPOST
                            || compost == CompostState.SUPERCOMPOST;
                }
            }
        }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("RuneLite farming prediction unavailable", error);
        }
        return output;
    }

    /**
     * Key is region and varbit joined by a dot, so region 100 with varbit 7 gives "100.7". Both
     * type and crop take the patch type.
     */
    static RoutePlan.Patch target(NativeRules.Patch patch) {
        RoutePlan.Patch output = new RoutePlan.Patch(); output.key = patch.region + "." + patch.varbit; output.region = patch.region;
        output.varbit = patch.varbit; output.x = patch.x; output.y = patch.y;
        output.type = patch.type; output.crop = patch.type; return output;
    }
}
