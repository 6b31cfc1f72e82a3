/*
 * Turns raw farming varbit values into per-patch observations for a route, each holding a planted
 * flag, a cared-for flag, a label and a PatchAction, by calling RuneLite's timetracking farming
 * decoder through reflection. validate checks a RoutePlan against the same farming data and throws
 * on the first mismatch. read takes a live Client and fills a map keyed by patch key: first
 * birdhouse, contract NPC and supply entries, then crop patches near the player, and last any
 * farming-level warnings. describe builds the generic crop observation, and harvestObservation,
 * contractObservation and boostObservation replace it for special patches. All decoding goes
 * through one static NativeApi whose handles are resolved once.
 */
package brivevio;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.Skill;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.timetracking.farming.CompostState;
import net.runelite.client.plugins.timetracking.farming.CropState;
import net.runelite.client.plugins.timetracking.farming.FarmingPatch;
import net.runelite.client.plugins.timetracking.farming.FarmingRegion;
import net.runelite.client.plugins.timetracking.farming.PatchImplementation;
import net.runelite.client.plugins.timetracking.farming.Produce;

/** Reads each routed patch locally through RuneLite farming state. */
public final class CompanionPatchReader {
    /**
     * Built when the class loads; if any farming member cannot be found, NativeApi throws
     * IllegalStateException, so the first use of this class fails during class initialisation.
     */
    private static final NativeApi API = new NativeApi();
    /**
     * One world object per reader instance, reused by every read call for region lookups.
     */
    private final Object world = API.world();
    /**
     * Besides injection, this is where read gets each patch's compost state, from the
     * "timetracking" group under the key "<patch.key>.compost".
     */
    @Inject private ConfigManager config;

    /**
     * True only for a live non-weed crop that is GROWING and not yet in its last stage. For
     * example, with 5 stages, stages 0 to 3 count as planted and stage 4 does not. A value the
     * implementation cannot decode gives false.
     */
    public static boolean planted(PatchImplementation implementation, int varbitValue) {
        Object state = API.call(API.decode, implementation, varbitValue);
        if (state == null) return false;
        Produce produce = (Produce) API.call(API.produce, state);
        return produce != Produce.WEEDS && API.call(API.state, state) == CropState.GROWING
                && ((Integer) API.call(API.stage, state)) < produce.getStages() - 1;
    }
    /**
     * Picks one next action from the decoded state, so the order of the branches decides which one
     * wins. Weeds are tested before crop state, and disease before the planted check. The three
     * special harvestable trees are tested before the general harvestable case. Returns null when
     * the value cannot be decoded.
     */
    static RunProgress.Observation describe(PatchImplementation implementation, int varbitValue,
                                           boolean caredFor, int nativeFarmer, String nativePatchName) {
        Object state = API.call(API.decode, implementation, varbitValue);
        if (state == null) return null;
        Produce produce = (Produce) API.call(API.produce, state); CropState crop = (CropState) API.call(API.state, state); int stage = (Integer) API.call(API.stage, state);
        // Tree-like implementations prune instead of cure, get a health check while growing, and
        // need paid clearing when harvestable.
        boolean tree = implementation == PatchImplementation.TREE || implementation == PatchImplementation.FRUIT_TREE || implementation == PatchImplementation.HARDWOOD_TREE
                || implementation == PatchImplementation.CALQUAT || implementation == PatchImplementation.REDWOOD || implementation == PatchImplementation.CELASTRUS
                || implementation == PatchImplementation.CRYSTAL_TREE;
        boolean planted = planted(implementation, varbitValue);
        PatchAction action;
        // Weeds above stage 0 still need raking, and stage 0 weeds mean the patch is raked and
        // ready to plant. A planted crop is DONE only when caredFor is true and otherwise asks for
        // COMPOST. Calquat, celastrus and crystal trees at stage 0 while harvestable are cleared
        // rather than harvested.
        if (produce == Produce.WEEDS) action = stage > 0 ? PatchAction.RAKE : PatchAction.PLANT;
        else if (crop == CropState.DEAD || crop == CropState.EMPTY) action = PatchAction.CLEAR;
        else if (crop == CropState.DISEASED) action = tree ? PatchAction.PRUNE : PatchAction.CURE;
        else if (planted) action = caredFor ? PatchAction.DONE : PatchAction.COMPOST;
        else if (tree && crop == CropState.GROWING) action = PatchAction.CHECK_HEALTH;
        else if (crop == CropState.HARVESTABLE && (implementation == PatchImplementation.CALQUAT || implementation == PatchImplementation.CELASTRUS || implementation == PatchImplementation.CRYSTAL_TREE))
            action = stage > 0 ? PatchAction.HARVEST : PatchAction.CLEAR;
        else if (crop == CropState.HARVESTABLE) action = tree ? PatchAction.PAY_CLEAR : PatchAction.HARVEST;
        else action = PatchAction.INSPECT;
        // A planted patch always shows "Planted", whether its action is DONE or COMPOST. A tree
        // needing paid clearing shows "Needs clearing", and every other case shows the action's
        // own label.
        return new RunProgress.Observation(planted, caredFor, planted ? "Planted" : action == PatchAction.PAY_CLEAR ? "Needs clearing" : action.label, action, nativeFarmer, nativePatchName);
    }

    /** Rejects a route whose patches do not match RuneLite's farming data. */
    public static void validate(RoutePlan plan) {
        // A fresh world for each call, so validation is static and needs no reader instance.
        Object validationWorld = API.world();
        // Every patch of every stop is checked, so one bad patch anywhere rejects the whole plan.
        for (RoutePlan.Stop stop : plan.stops) for (RoutePlan.Patch patch : stop.patches) {
            // Non-crop stop types are checked by their own helpers and then skip the crop mapping
            // check below through continue.
            if ("CONTRACT_SUPPLIES".equals(patch.type)) {
                // Supply stops are accepted only on plans with contractLoop set.
                if (!plan.contractLoop || !ContractSupplies.valid(patch))
                    throw new IllegalArgumentException("Invalid guild supply stop");
                continue;
            }
            if ("CONTRACT_NPC".equals(patch.type)) {
                if (!ContractState.jane(patch))
                    throw new IllegalArgumentException("Unknown contract NPC");
                continue;
            }
            if ("BIRDHOUSE".equals(patch.type)) {
                if (!BirdHouseReader.valid(patch))
                    throw new IllegalArgumentException("Unknown birdhouse space");
                continue;
            }
            // Contract-mode crop patches pass these extra checks and still go on to the generic
            // mapping check after them.
            if ("contract".equals(plan.mode)) {
                Produce expected;
                // valueOf throws for a null or unknown name, and both cases become the same
                // IllegalArgumentException.
                try { expected = Produce.valueOf(patch.expectedProduce); }
                catch (Exception ex) { throw new IllegalArgumentException("Unknown contract crop"); }
                // A varbit with no anchor entry rejects the patch; otherwise anchor[0] and
                // anchor[1] must equal the patch's x and y.
                int[] anchor = ContractState.ANCHORS.get(patch.varbit);
                // In a contract loop, patches in the preplant, care, cure or inspect phase are
                // exempt from the assigned-crop and phase checks below.
                boolean resumablePosition = plan.contractLoop && Set.of(
                        "preplant", "care", "cure", "inspect").contains(patch.contractPhase);
                // The patch must be in region 4922, sit on its anchor, and have a type equal to
                // the expected produce's implementation name. Non-exempt patches must also expect
                // ContractState.assigned(plan.contractId) and be in the plant or harvest phase.
                if (patch.region != 4922 || anchor == null || anchor[0] != patch.x || anchor[1] != patch.y
                        || !expected.getPatchImplementation().name().equals(patch.type)
                        || (!resumablePosition && (ContractState.assigned(plan.contractId) != expected
                        || !("plant".equals(patch.contractPhase)
                        || "harvest".equals(patch.contractPhase)))))
                    throw new IllegalArgumentException("Contract patch mismatch");
            }
            // Passes only if some RuneLite patch in a region with the same ID has both this varbit
            // and an implementation whose name equals patch.type.
            boolean found = API.regions(validationWorld, patch.point()).stream().filter(r -> r.getRegionID() == patch.region)
                    .flatMap(r -> Arrays.stream(r.getPatches()))
                    .anyMatch(p -> (Integer) API.call(API.varbit, p) == patch.varbit
                            && ((PatchImplementation) API.call(API.implementation, p)).name().equals(patch.type));
            if (!found) throw new IllegalArgumentException("RuneLite patch mapping mismatch: " + stop.location + " " + patch.type);
        }
    }

    /**
     * Later writes replace earlier ones for the same key, so a crop reading overrides any helper
     * entry, and the level pass runs last on the final value. Patches that are unmatched, out of
     * range or undecodable are absent from the map.
     */
    public Map<String, RunProgress.Observation> read(Client client, List<RoutePlan.Patch> patches) {
        Map<String, RunProgress.Observation> result = new HashMap<>();
        // BirdHouseReader.read puts its entries straight into result.
        BirdHouseReader.read(client, config, patches, result);
        for (RoutePlan.Patch patch : patches) {
            if (ContractState.jane(patch)) result.put(patch.key, ContractState.janeObservation(client, patch));
        }
        for (RoutePlan.Patch patch : patches) {
            if (ContractSupplies.valid(patch)) result.put(patch.key, ContractSupplies.observe(
                    patch, ContractSupplies.carried(client)));
        }
        WorldPoint player = client.getLocalPlayer().getWorldLocation();
        // Only the regions covering the player's own tile are searched.
        for (FarmingRegion region : API.regions(world, player)) {
            for (RoutePlan.Patch patch : patches) {
                // Patches in another region or more than 25 tiles from the player are skipped, so
                // only nearby varbits are read.
                if (patch.region != region.getRegionID() || player.distanceTo(patch.point()) > 25) continue;
                for (FarmingPatch nativePatch : region.getPatches()) {
                    PatchImplementation implementation = (PatchImplementation) API.call(API.implementation, nativePatch);
                    // Same match rule as validate: equal varbit and an implementation whose name
                    // equals patch.type.
                    if ((Integer) API.call(API.varbit, nativePatch) == patch.varbit
                            && implementation.name().equals(patch.type)) {
                        int value = client.getVarbitValue(patch.varbit);
                        // Only supercompost or ultracompost counts as cared for; plain compost or
                        // no stored value does not.
                        CompostState compost = config.getRSProfileConfiguration(
                                "timetracking", patch.key + ".compost", CompostState.class);
                        var observation = describe(implementation, value,
                                compost == CompostState.SUPERCOMPOST
                                        || compost == CompostState.ULTRACOMPOST,
                                (Integer) API.call(API.farmer, nativePatch), (String) API.call(API.name, nativePatch));
                        // Harvest-only patches discard describe's result entirely, while contract
                        // patches refine it.
                        if (patch.harvestOnly) observation = harvestObservation(implementation, value);
                        else if (patch.expectedProduce != null)
                            observation = contractObservation(client, patch, implementation, value, observation);
                        // A null observation stores nothing, so the patch stays missing from the
                        // map.
                        if (observation != null) result.put(patch.key, observation);
                    }
                }
            }
        }
        for (RoutePlan.Patch patch : patches) {
            RunProgress.Observation observation = result.get(patch.key);
            // Only level-gated patches whose current observation is not planted are rechecked.
            if (patch.farmingLevelRequired > 0 && observation != null && !observation.planted)
                result.put(patch.key, boostObservation(patch, observation,
                        client.getBoostedSkillLevel(Skill.FARMING),
                        ContractSupplies.carried(client)));
        }
        return result;
    }

    /**
     * Returns the observation unchanged when it is planted or the effective level is high enough.
     * For example, with 85 required and 83 effective, the label ends "Farming 83 / 85" with
     * INSPECT, farmer -1 and an empty patch name.
     */
    static RunProgress.Observation boostObservation(RoutePlan.Patch patch,
                                                    RunProgress.Observation observation,
                                                    int effectiveFarming,
                                                    Map<Integer, Integer> inventory) {
        if (observation.planted
                || effectiveFarming >= patch.farmingLevelRequired) return observation;
        // 7178 and 7180 are the garden pie items carried in the inventory
        boolean hasPie = inventory.getOrDefault(7178, 0) > 0
                || inventory.getOrDefault(7180, 0) > 0;
        // The advice depends only on whether either item is carried, not on how many.
        String item = hasPie ? "Eat a garden pie bite" : "Get a garden pie from the bank";
        return new RunProgress.Observation(false, false,
                item + " \u2014 Farming " + effectiveFarming + " / "
                        + patch.farmingLevelRequired, PatchAction.INSPECT, -1, "");
    }

    /**
     * Handles only bushes; any other implementation or an undecodable value gives null, which
     * drops the patch from read's map.
     */
    static RunProgress.Observation harvestObservation(PatchImplementation implementation, int varbitValue) {
        Object state = API.call(API.decode, implementation, varbitValue);
        if (state == null || implementation != PatchImplementation.BUSH) return null;
        Produce produce = (Produce) API.call(API.produce, state);
        CropState crop = (CropState) API.call(API.state, state);
        int stage = (Integer) API.call(API.stage, state);
        // A bush growing something other than whiteberries is never treated as done.
        if (produce != Produce.WHITEBERRIES) return new RunProgress.Observation(false, false,
                "Whiteberry bush not found; inspect or skip", PatchAction.INSPECT, -1, "");
        if (crop == CropState.HARVESTABLE) {
            // A harvestable bush at stage 0 has no berries left, so it counts as planted and shows
            // DONE.
            boolean empty = stage == 0;
            return new RunProgress.Observation(empty, true,
                    empty ? "No berries left; leave bush planted" : "Pick all whiteberries",
                    empty ? PatchAction.DONE : PatchAction.PICK_BERRIES, -1, "");
        }
        if (crop == CropState.GROWING) {
            // For example, with 5 stages, stages 0 to 3 give DONE, while stage 4 that is still
            // GROWING asks for a health check.
            boolean notReady = stage < produce.getStages() - 1;
            return new RunProgress.Observation(notReady, true,
                    notReady ? "Still growing; no berries this visit" : "Check bush health",
                    notReady ? PatchAction.DONE : PatchAction.CHECK_HEALTH, -1, "");
        }
        if (crop == CropState.DISEASED) return new RunProgress.Observation(false, false,
                "Prune diseased whiteberry bush", PatchAction.PRUNE, -1, "");
        // Dead, empty and any other states end here.
        return new RunProgress.Observation(false, false, "Bush needs attention; inspect or skip",
                PatchAction.INSPECT, -1, "");
    }

    /**
     * Works by phase, in this order: the completion varbit, then inspect, cure and care, then crop
     * identity checks for plant, preplant and harvest. Returns null when the value is undecodable
     * or describe gave null.
     */
    static RunProgress.Observation contractObservation(Client client, RoutePlan.Patch patch,
            PatchImplementation implementation, int varbitValue, RunProgress.Observation observation) {
        // For the plant and harvest phases, a positive value in varbit 7961 marks the patch DONE
        // before any decoding.
        if (("plant".equals(patch.contractPhase) || "harvest".equals(patch.contractPhase))
                && client.getVarbitValue(7961) > 0)
            return new RunProgress.Observation(true, true, "Contract crop completed",
                    PatchAction.DONE, -1, "");
        Object state = API.call(API.decode, implementation, varbitValue);
        if (state == null || observation == null) return null;
        Produce produce = (Produce) API.call(API.produce, state);
        CropState crop = (CropState) API.call(API.state, state);
        boolean expected = produce.name().equals(patch.expectedProduce);
        String phase = patch.contractPhase;
        if ("inspect".equals(phase)) return new RunProgress.Observation(true, true,
                "Patch observed", PatchAction.DONE, -1, "");
        if ("cure".equals(phase)) {
            // Ready when the expected crop is growing or harvestable. A diseased expected crop is
            // pruned if its implementation requires a health check and cured otherwise, and
            // anything else gets INSPECT.
            boolean ready = expected && (crop == CropState.GROWING || crop == CropState.HARVESTABLE);
            return new RunProgress.Observation(ready, true, ready ? "Cured; leave crop planted" : "Cure " + patch.crop,
                    ready ? PatchAction.DONE : expected && crop == CropState.DISEASED
                    ? implementation.isHealthCheckRequired() ? PatchAction.PRUNE : PatchAction.CURE
                    : PatchAction.INSPECT, -1, "");
        }
        if ("care".equals(phase)) {
            boolean ready = expected && (crop == CropState.GROWING || crop == CropState.HARVESTABLE);
            // A ready crop always gets COMPOST, with caredFor carried over from the compost state
            // that describe saw.
            return new RunProgress.Observation(ready, observation.caredFor,
                    ready ? "Existing crop; check compost" : "Inspect existing crop",
                    ready ? PatchAction.COMPOST : PatchAction.INSPECT, -1, "");
        }
        // A replacement is the lower-tier crop named by replaceProduce, and it is only recognised
        // in the plant or preplant phase.
        boolean replacement = produce.name().equals(patch.replaceProduce)
                && ("plant".equals(phase) || "preplant".equals(phase));
        // Weeds and ANYHERB are let through as clearable ground, and any other unexpected crop
        // asks for inspection.
        if (!expected && !replacement && produce != Produce.WEEDS && produce != Produce.ANYHERB)
            return new RunProgress.Observation(false, false, "Different crop: inspect before clearing",
                    PatchAction.INSPECT, -1, "");
        // A replacement counts as mature only when upgradePreplant is set and it is either
        // harvestable or growing in its last stage.
        boolean maturePreplant = patch.upgradePreplant && replacement
                && (crop == CropState.HARVESTABLE || (crop == CropState.GROWING
                && (Integer) API.call(API.stage, state) >= produce.getStages() - 1));
        // A live, non-mature replacement in the preplant phase is kept. A harvestable one is kept
        // only when its implementation needs no health check.
        if ("preplant".equals(phase) && replacement && crop != CropState.DEAD && crop != CropState.EMPTY
                && (crop != CropState.HARVESTABLE || !implementation.isHealthCheckRequired())
                && !maturePreplant)
            return new RunProgress.Observation(false, false, "Keep live preplant; refresh route",
                    PatchAction.INSPECT, -1, "");
        // Bush and cactus replacements in their last growing stage need a health check first, and
        // once harvestable they are cleared.
        if (replacement && ("plant".equals(phase) || "preplant".equals(phase))
                && (implementation == PatchImplementation.BUSH
                || implementation == PatchImplementation.CACTUS)) {
            if (crop == CropState.GROWING && (Integer) API.call(API.stage, state) >= produce.getStages() - 1)
                return new RunProgress.Observation(false, false,
                        "Check health, then replace lower-tier preplant", PatchAction.CHECK_HEALTH, -1, "");
            if (crop == CropState.HARVESTABLE) return new RunProgress.Observation(false, false,
                    "Clear checked crop for replacement", PatchAction.CLEAR, -1, "");
        }
        // Keeps describe's action, except that an expected crop in its last growing stage that
        // needs a health check gets CHECK_HEALTH; it always reports not planted.
        if ("harvest".equals(patch.contractPhase)) {
            PatchAction action = observation.action;
            if (expected && implementation.isHealthCheckRequired() && crop == CropState.GROWING
                    && (Integer) API.call(API.stage, state) >= produce.getStages() - 1)
                action = PatchAction.CHECK_HEALTH;
            return new RunProgress.Observation(false, false,
                    "Complete contract crop", action, observation.farmerId, observation.patchName);
        }
        // In the remaining plant and preplant cases, the patch counts as planted only for the
        // expected crop still growing before its last stage.
        boolean planted = expected && planted(implementation, varbitValue);
        return new RunProgress.Observation(planted, observation.caredFor, observation.label,
                observation.action, observation.farmerId, observation.patchName);
    }

    /** Reflective access to RuneLite's farming internals. */
    static final class NativeApi {
        private static final String PACKAGE = "net.runelite.client.plugins.timetracking.farming.";

        /**
         * No-argument constructor of FarmingWorld, made accessible so that world() can create
         * instances.
         */
        final Constructor<?> constructor;
        final Method regions;
        /**
         * Handles for decoding a varbit value and for reading produce, crop state and stage from
         * the decoded PatchState.
         */
        final Method decode; final Method produce; final Method state; final Method stage;
        final Method varbit; final Method implementation; final Method farmer; final Method name;

        /**
         * Any failed class or member lookup is rethrown as IllegalStateException, so a reader
         * never runs with only some handles set.
         */
        NativeApi() {
            try {
                Class<?> world = Class.forName(PACKAGE + "FarmingWorld");
                Class<?> patch = Class.forName(PACKAGE + "FarmingPatch");
                Class<?> patchState = Class.forName(PACKAGE + "PatchState");
                constructor = world.getDeclaredConstructor();
                constructor.setAccessible(true);
                regions = method(world, "getRegionsForLocation", WorldPoint.class);
                // Invoked with the PatchImplementation as its target and the varbit value as its
                // argument.
                decode = method(PatchImplementation.class, "forVarbitValue", int.class);
                produce = method(patchState, "getProduce");
                state = method(patchState, "getCropState");
                stage = method(patchState, "getStage");
                varbit = method(patch, "getVarbit");
                implementation = method(patch, "getImplementation");
                farmer = method(patch, "getFarmer");
                name = method(patch, "getName");
            } catch (ReflectiveOperationException e) { throw new IllegalStateException("Unsupported RuneLite farming decoder", e); }
        }
        /**
         * getDeclaredMethod only finds methods declared on that exact class, not inherited ones.
         */
        private static Method method(Class<?> type, String name, Class<?>... args) throws ReflectiveOperationException {
            Method result = type.getDeclaredMethod(name, args); result.setAccessible(true); return result;
        }
        /**
         * Checked reflection failures, including exceptions thrown by the target method, are
         * rethrown as IllegalStateException.
         */
        Object call(Method method, Object target, Object... args) {
            try { return method.invoke(target, args); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("RuneLite farming decoder failed", e); }
        }
        /**
         * Each call creates a new world; read reuses one per instance, while validate creates one
         * per call.
         */
        Object world() {
            try { return constructor.newInstance(); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("RuneLite farming regions unavailable", e); }
        }
        /**
         * The unchecked cast assumes getRegionsForLocation returns a collection of FarmingRegion.
         */
        @SuppressWarnings("unchecked")
        Collection<FarmingRegion> regions(Object world, WorldPoint point) { return (Collection<FarmingRegion>) call(regions, world, point); }
    }
}
