/*
 * Keeps per-account plans for every run mode and turns them into travel supplies, ordered farm
 * routes and inventory setup requests. tick drives the work. On a profile change it clears every
 * cache. Every 20 seconds it rebuilds all plans and calls prepareTravel for each mode. Every 10
 * seconds it reapplies any setup whose signature changed. Travel costs and supplies arrive through
 * callbacks from NativeTravelCache, and each callback checks that the profile and its fingerprint
 * or optimization are still current before writing. readiness, dashboard, route and applySetup
 * only read the cached maps, so they are empty or throw until a tick has set facts.
 */
package brivevio;

import com.google.gson.Gson;

import renroro.MainAccountIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.runelite.api.Client;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.plugins.PluginManager;

class NativeRunEngine {
    /**
     * Fixed iteration order for refresh, auto-apply, readiness and dashboard output. A mode
     * planned in tick but missing here is never prepared for travel or reported.
     */
    static final List<String> MODES = List.of("prayer", "trees", "birdhouse", "contract", "miscellania", "tears", "zaff", "hespori");

    /**
     * Replies are read back from the same request map after send returns, so receivers are
     * expected to write their answers into the map they were given.
     */
    private final Client client; private final ConfigManager config; private final PluginManager plugins; private final Gson gson; private final Consumer<PluginMessage> send;
    private final NativeTravelCache travel;
    private final Map<String, NativeFarmPlanner.Plan> plans = new HashMap<>();
    /**
     * travelSupplies holds teleport supplies for the whole route. tripTravel holds the supplies
     * actually used by the last applied trip, which may be shortened, and it takes precedence in
     * applySetup and dashboard.
     */
    private final Map<String, Map<Integer, Integer>> travelSupplies = new HashMap<>(), tripTravel = new HashMap<>();
    /**
     * Index i holds the travel supplies for just the first i + 1 patches. applySetup picks one of
     * these when it has to shorten a trip.
     */
    private final Map<String, List<Map<Integer, Integer>>> travelPrefixes = new HashMap<>();
    /**
     * A key in travelErrors means travel is not ready for that mode. fingerprints stores the last
     * supply/context/points string per mode, and callbacks compare against it to drop stale
     * results.
     */
    private final Map<String, String> travelErrors = new HashMap<>(), fingerprints = new HashMap<>();
    private String profile;

    private static final class Optimization {
        /**
         * row is -1 while costs from the player's origin are being measured, then indexes the
         * location whose outgoing costs are next. pending blocks a second request while one is
         * outstanding, and retryAt delays the next attempt after an error.
         */
        String key, error; long at, retryAt; int row = -1; boolean pending, done, incomplete; NativeRouteOrder.Problem problem; WorldPoint origin;
        /**
         * start[i] is the cost from origin to location i and between[r][c] the cost from location
         * r to c; points holds the resolved point of each location, null when the origin pass
         * returned none.
         */
        WorldPoint[] points; long[] start; long[][] between; List<String> order; NativeRouteOrder.Solution solution;
    }

    private final Map<String, Optimization> optimizations = new HashMap<>();
    /**
     * Filled by the Shortest Path reply; while empty, travel supplies cannot be planned for any
     * mode that needs travel.
     */
    private final Set<Integer> travelItems = new HashSet<>();
    private NativeFarmPlanner.Facts facts;
    private Map<Integer, Integer> pouch = Map.of();
    private final Map<Integer, List<Integer>> runeStaves = new HashMap<>();
    private final Map<String, NativeMagicPlan> magicPlans = new HashMap<>();
    /**
     * Times are epoch seconds. transportRevision is mixed into the route context, so bumping it
     * forces a new optimization and fingerprint.
     */
    private long nextRefresh, nextAutoRefresh, transportRevision;
    /**
     * appliedPlans keeps the signature of the last successful auto-apply per mode; setupErrors
     * keeps the last auto-apply failure.
     */
    private final Map<String, String> appliedPlans = new HashMap<>(), setupErrors = new HashMap<>();

    NativeRunEngine(Client client, ConfigManager config, PluginManager plugins, Gson gson, Consumer<PluginMessage> send) {
        this.client = client; this.config = config; this.plugins = plugins; this.gson = gson; this.send = send;
        travel = new NativeTravelCache(send);
    }

    /**
     * Also zeroes both timers, so the next tick rebuilds at once; travel.reset(null) drops the
     * cache without tying it to any profile.
     */
    void reset() {
        runeStaves.clear();
        magicPlans.clear();
        profile = null; facts = null; optimizations.clear(); plans.clear(); travelSupplies.clear(); tripTravel.clear(); travelPrefixes.clear();
        travelErrors.clear(); fingerprints.clear();
        travelItems.clear(); appliedPlans.clear(); setupErrors.clear(); nextRefresh = 0; nextAutoRefresh = 0; travel.reset(null);
    }

    /**
     * Forces a full rebuild on the next tick without dropping cached optimizations or travel
     * results.
     */
    void invalidate() { nextRefresh = 0; }
    void travelChanged() { transportRevision++; invalidate(); }
    void message(PluginMessage event) { travel.receive(event, System.currentTimeMillis() / 1000); }

    void tick(NativeStock stock, DailyActivities activities, boolean waitForCompost) {
        long now = System.currentTimeMillis() / 1000;
        // reset() sets profile to null, so profile is assigned after it and the travel cache is
        // then rebound to the new profile.
        if (!Objects.equals(profile, stock.profile)) { reset(); profile = stock.profile; travel.reset(profile); }
        if (now >= nextRefresh) {
            nextRefresh = now + 20;
            var preferences = NativePreferences.read(config, gson, client.getLocalPlayer().getName());
            facts = NativeFacts.read(client, config, plugins, client::getItemDefinition, stock, preferences);
            // Removing the trees and prayer signatures makes the next auto-apply pass resend those
            // setups even when their signature is unchanged; tripTravel is cleared so full-route
            // supplies apply again.
            pouch = NativeFacts.pouch(client, stock); tripTravel.clear(); appliedPlans.remove("trees"); appliedPlans.remove("prayer"); plans.clear();
            for (String mode : List.of("prayer", "trees", "birdhouse")) plans.put(mode, NativeFarmPlanner.plan(mode, facts));
            // Built with no exclusions here; route() rebuilds the contract plan with the caller's
            // exclusions.
            ContractState contract = ContractState.read(client, plugins); plans.put("contract", contractPlan(contract, Set.of(), waitForCompost));
            var hespori = hesporiState();
            for (String mode : List.of("miscellania", "tears", "zaff", "hespori")) plans.put(mode, NativeDailyPlanner.plan(mode, activities, facts, hespori));
            // Runs only after every plan exists, because prepareTravel reads plans and can replace
            // the trees and prayer plans with route-ordered ones.
            for (String mode : MODES) prepareTravel(mode, now);
        }
        travel.tick(now);
        // A finished travel preparation sets nextAutoRefresh to 0, so the apply pass runs on the
        // very next tick instead of waiting up to 10 seconds.
        if (now < nextAutoRefresh) return; nextAutoRefresh = now + 10;
        for (String mode : MODES) {
            var plan = plans.get(mode);
            // Modes with a preparation step are applied regardless of travel. Others wait until
            // travel supplies exist with no error, so a trees plan with no preparation whose
            // status is still "Preparing account travel supplies" is skipped.
            if (plan == null || plan.preparation.isEmpty() && (travelErrors.containsKey(mode) || !travelSupplies.containsKey(mode))) continue;
            // The concatenated JSON covers every input that changes the setup, so an equal
            // signature means there is nothing new to send.
            String signature = gson.toJson(plan.preparationSupplies) + gson.toJson(plan.supplies) + gson.toJson(travelSupplies.get(mode)) + gson.toJson(pouch) + gson.toJson(runningGear(mode));
            if (signature.equals(appliedPlans.get(mode))) continue;
            // preserve = true is sent as existingOnly. On failure the signature is not stored, so
            // the mode is retried next pass, and readiness reports it as blocked meanwhile.
            try { applySetup(mode, true); appliedPlans.put(mode, signature); setupErrors.remove(mode); } catch (RuntimeException ex) { setupErrors.put(mode, ex.getMessage()); }
        }
    }

    private NativePatchStates.State hesporiState() {
        // Describes a single fixed patch so the shared patch-state reader can be reused; Map.get
        // yields null when the reader returns no entry for this key.
        var patch = new RoutePlan.Patch(); patch.key = "5021.7908"; patch.region = 5021; patch.varbit = 7908; patch.type = "HESPORI"; patch.x = 1243; patch.y = 10087;
        return new NativePatchStates().read(client, plugins, config, List.of(patch)).get(patch.key);
    }

    private NativeFarmPlanner.Plan contractPlan(ContractState state, Set<String> excluded, boolean waitForCompost) {
        // A contract run always counts as one run, so ready is either 0 or 1.
        var plan = new NativeFarmPlanner.Plan(); var run = new RunReadiness.Run(); plan.readiness = run; run.mode = "contract"; run.total = 1;
        if (!state.known) { run.status = "unknown"; run.detail = "Waiting for the contract assignment"; return plan; }
        var result = NativeContractPlanner.plan(facts.account, facts.stock, state, facts.preferences, excluded, waitForCompost, facts.now);
        plan.route = result.route;
        // Only tasks with nothing missing and not excluded by the caller are packed.
        plan.supplies.putAll(NativeContractPlanner.packing(result.tasks.stream().filter(task -> task.missing.isEmpty() && !excluded.contains(task.target.key)).collect(Collectors.toList()), facts.stock));
        // Fallback when packing yields nothing: every complete task's needs are merged by maximum,
        // so an item needed 2 by one task and 3 by another is packed as 3, not 5.
        if (plan.supplies.isEmpty()) for (var task : result.tasks) if (task.missing.isEmpty()) task.needs.forEach((id, amount) -> plan.supplies.merge(id, amount, Math::max));
        // When at least 1000 of item 995 are accessible, at least 1000 are packed, keeping any
        // larger packed amount.
        if (facts.stock.accessible(995) >= 1000) plan.supplies.put(995, Math.max(1000, plan.supplies.getOrDefault(995, 0)));
        NativeRules.DATA.contractCrops.values().forEach(crop -> plan.managedIds.add(crop.id));
        // Every contract crop and every packed item is marked as managed by the setup.
        plan.managedIds.addAll(plan.supplies.keySet());
        run.status = result.route.stops.isEmpty() ? "waiting" : "ready"; run.ready = result.route.stops.isEmpty() ? 0 : 1; run.detail = result.route.sessionMessage;
        run.strategy = "Leave useful preplants unharvested and health unchecked. The route continues after each hand-in.";
        // Farming below 42 overrides the status to blocked even when the route has stops.
        if (facts.farming < 42) { run.status = "blocked"; run.ready = 0; }
        // readyAt becomes the earliest future patch time, 0 meaning none; patches due at now + 300
        // and now + 120 give now + 120.
        for (var patch : state.patches) if (patch.readyAt > facts.now && (run.readyAt == 0 || patch.readyAt < run.readyAt)) run.readyAt = patch.readyAt;
        return plan;
    }

    private void prepareTravel(String mode, long now) {
        var plan = plans.get(mode); if (plan == null) return;
        // Only trees and prayer get route-order optimization; other modes use the plan's own stop
        // order.
        boolean farm = mode.equals("trees") || mode.equals("prayer");
        var routeProblem = farm ? NativeRouteOrder.problem(mode, facts) : null;
        List<WorldPoint> points = new ArrayList<>();
        // Routed modes travel to the first patch of each stop, and activity modes to one fixed
        // target of their destination.
        if (plan.route != null) for (var stop : plan.route.stops) points.add(stop.patches.get(0).point());
        else if (DailyActivities.isActivity(mode)) points.add(ActivityDestination.forMode(mode).targets.get(4));
        // With nothing to travel to, an empty supply map is stored and counted as ready.
        if (points.isEmpty() && (!farm || routeProblem.locations.isEmpty())) { travelSupplies.put(mode, Map.of()); travelErrors.remove(mode); return; }
        if (!facts.stock.bankKnown) { travelErrors.put(mode, "Open this account's bank to record teleport supplies"); return; }
        // The set is passed inside the request so the reply can fill it; the second check shows
        // whether it was filled.
        if (travelItems.isEmpty()) send.accept(new PluginMessage("shortestpath", "get-planning-item-ids", Map.of("items", travelItems)));
        if (travelItems.isEmpty()) { travelErrors.put(mode, "Enable the updated Shortest Path plugin for travel supplies"); return; }
        // Supply sums bank, carried and pouch counts; addExact throws on int overflow rather than
        // wrapping. Only items the travel planner knows are kept.
        var supply = new TreeMap<>(facts.stock.bank);
        facts.stock.carried.forEach((id, amount) -> supply.merge(id, amount, Math::addExact));
        pouch.forEach((id, amount) -> supply.merge(id, amount, Math::addExact));
        supply.keySet().retainAll(travelItems);
        Set<Integer> reserved = new HashSet<>();
        if (runeStaves.isEmpty()) send.accept(new PluginMessage("shortestpath", "get-rune-staves", Map.of("staves", runeStaves)));
        NativeMagicPlan magic = null;
        if (Set.of("trees", "prayer", "birdhouse", "contract").contains(mode)) {
            String name = config.getRSProfileConfiguration("farmruncompanion", "nativeSetupName_" + mode);
            // Falls back to the default setup name, suffixed with the account name unless it is
            // the main account.
            if (name == null) name = BriveVioPlugin.setupName(mode) + (MainAccountIdentity.matches(facts.account) ? "" : " — " + facts.account);
            Map<String, Object> request = new HashMap<>(); request.put("profile", profile); request.put("setup", name);
            send.accept(new PluginMessage("inventory-setups", "get-setup-equipment", request));
            Object raw = request.get("equipment");
            // Entry 3 of the returned equipment list is taken as the current weapon, or 0 when
            // absent; the chosen plan's weapon is reserved so the filter below keeps it.
            magic = NativeMagicPlan.choose(raw instanceof List<?> items && items.size() > 3 ? (Integer) items.get(3) : 0, facts.magic, client.getVarbitValue(4070), facts.stock, runeStaves);
            magicPlans.put(mode, magic);
            if (magic.weapon > 0) reserved.add(magic.weapon);
        }
        // Staves and tomes are removed from the travel supply unless reserved or one of two fixed
        // ids, so travel planning cannot spend them.
        supply.entrySet().removeIf(entry -> {
            String name = client.getItemDefinition(entry.getKey()).getName().toLowerCase(Locale.ROOT);
            return (runeStaves.containsKey(entry.getKey()) || name.contains("staff") || name.contains("tome of")) && !reserved.contains(entry.getKey()) && entry.getKey() != 772 && entry.getKey() != 9084;
        });
        // Each amount is capped at 100, so 250 and 120 both become 100; the optimization key then
        // ignores quantity changes above 100.
        var demand = new TreeMap<Integer, Integer>(); supply.forEach((id, amount) -> demand.put(id, Math.min(amount, 100)));
        // Context covers every input that can change which routes exist; now / 86400 changes once
        // per UTC day and the region id changes when the player moves.
        String context = facts.quests + "|" + facts.magic + "|" + client.getVarbitValue(4070) + "|" + (now / 86400) + "|" + client.getVarbitValue(4552) + "|" + client.getVarbitValue(7937) + "|" + Objects.toString(config.getRSProfileConfiguration("farmruncompanion", "ardougneFarmObservation"), "") + "|" + transportRevision + "|" + client.getLocalPlayer().getWorldLocation().getRegionID();
        Map<Integer, Integer> transportState = new HashMap<>();
        for (int id : List.of(4552, 7937, 7938)) transportState.put(id, client.getVarbitValue(id));
        var teleportState = DailyTravelState.read(client); var ardougneLimit = ArdougneTeleports.upperBound(ArdougneTeleports.read(config, gson), teleportState.ardougneLowBit, teleportState.ardougneDailyLimit);
        // With no known Ardougne upper bound, 5 is used.
        transportState.put(6069, ardougneLimit == null ? 5 : ardougneLimit);
        if (farm && !routeProblem.locations.isEmpty()) {
            String key = demand + "|" + context + "|" + new TreeMap<>(transportState) + "|" + routeProblem.signature();
            var optimization = optimizations.get(mode);
            // A new optimization starts when the key changes or the old one is 600 seconds old;
            // removing the fingerprint makes supply preparation restart afterwards.
            if (optimization == null || !key.equals(optimization.key) || now - optimization.at >= 600) {
                // Costs start out as unreachable until measured.
                optimization = new Optimization(); optimization.key = key; optimization.at = now; optimization.problem = routeProblem;
                optimization.origin = client.getLocalPlayer().getWorldLocation(); int count = routeProblem.locations.size();
                optimization.points = new WorldPoint[count]; optimization.start = new long[count]; Arrays.fill(optimization.start, NativeRouteOrder.INF);
                optimization.between = new long[count][count]; for (var row : optimization.between) Arrays.fill(row, NativeRouteOrder.INF);
                optimizations.put(mode, optimization); fingerprints.remove(mode);
            }
            if (!optimization.done) {
                // Progress counts the origin pass plus one pass per location: with 3 locations,
                // row -1 shows 0/4 and row 0 shows 1/4. Supplies stay unset until done.
                travelSupplies.remove(mode); travelErrors.put(mode, optimization.error == null ? "Comparing account routes (" + Math.max(0, optimization.row + 1) + "/" + (routeProblem.locations.size() + 1) + ")" : optimization.error);
                compareRoutes(mode, optimization, supply, transportState, now); return;
            }
            // locationOrder is set only for this call and cleared in finally, so other planning
            // calls see no forced order.
            facts.locationOrder = optimization.order;
            try { plan = NativeFarmPlanner.plan(mode, facts); plans.put(mode, plan); } finally { facts.locationOrder = null; }
            if (optimization.solution.covered < optimization.solution.total) plan.readiness.detail += " Some patches have no verified reachable route.";
            // After optimization every patch of every stop becomes a destination, not only the
            // first patch.
            points.clear(); for (var stop : plan.route.stops) for (var patch : stop.patches) points.add(patch.point());
            if (points.isEmpty()) { travelSupplies.put(mode, Map.of()); travelErrors.remove(mode); return; }
        }
        String fingerprint = supply + "|" + context + "|" + points;
        // A new fingerprint clears old supplies and shows a preparing status until its callback
        // lands.
        if (!fingerprint.equals(fingerprints.get(mode))) { travelSupplies.remove(mode); travelErrors.put(mode, "Preparing account travel supplies"); fingerprints.put(mode, fingerprint); }
        var accountProfile = profile;
        travel.prepare(profile, fingerprint, mode, client.getLocalPlayer().getWorldLocation(), points, supply, reserved, id -> client.getItemDefinition(id).getName(), id -> client.getItemDefinition(id).isStackable(), transportState, now, result -> {
            // Results for an earlier profile or a superseded fingerprint are dropped.
            if (!Objects.equals(accountProfile, profile) || !Objects.equals(fingerprint, fingerprints.get(mode))) return;
            // Success stores full-route supplies and per-patch prefixes and schedules an immediate
            // auto-apply pass.
            if (result.error != null) { travelErrors.put(mode, result.error); travelSupplies.remove(mode); } else { travelSupplies.put(mode, result.supplies); travelPrefixes.put(mode, result.prefixes); travelErrors.remove(mode); nextAutoRefresh = 0; }
        });
    }
    /**
     * Measures one cost row per call. Each callback advances row and sets nextRefresh to 0, so the
     * next tick calls this again until every row is measured and the order is solved.
     */
    private void compareRoutes(String mode, Optimization optimization, Map<Integer, Integer> supply, Map<Integer, Integer> transportState, long now) {
        if (optimization.pending || now < optimization.retryAt) return;
        while (optimization.row >= 0 && optimization.row < optimization.points.length && optimization.points[optimization.row] == null) optimization.row++;
        if (optimization.row >= optimization.points.length) {
            // Unmeasured pairs still hold the unreachable sentinel, which the solver sees as
            // unreachable.
            optimization.solution = NativeRouteOrder.solve(optimization.problem, optimization.start, optimization.between);
            optimization.order = new ArrayList<>();
            for (int index : optimization.solution.order) optimization.order.add(optimization.problem.locations.get(index));
            optimization.done = true; nextRefresh = 0; return;
        }
        var destinations = new LinkedHashMap<String, WorldPoint>();
        // The origin pass asks for every location, and later rows only for locations the origin
        // pass resolved. Keys are location indices as strings.
        for (int location = 0; location < optimization.problem.points.size(); location++) if (optimization.row < 0 || optimization.points[location] != null) destinations.put(Integer.toString(location), optimization.problem.points.get(location));
        var from = optimization.row < 0 ? optimization.origin : optimization.points[optimization.row];
        // row is copied because optimization.row advances before later callbacks run.
        int row = optimization.row; optimization.pending = true;
        var accountProfile = profile;
        travel.prepareCosts(profile, optimization.key, mode + ":" + row, from, destinations, supply, transportState, now, result -> {
            // Also ignored when a newer optimization has replaced this one for the mode.
            if (!Objects.equals(accountProfile, profile) || optimizations.get(mode) != optimization) return;
            optimization.pending = false;
            // On error row is not advanced, so the same row is requested again after 60 seconds.
            if (result.error != null) { optimization.error = result.error; optimization.retryAt = System.currentTimeMillis() / 1000 + 60; return; }
            optimization.error = null; optimization.incomplete |= result.partial;
            for (int location = 0; location < optimization.problem.locations.size(); location++) {
                Integer value = result.costs.get(Integer.toString(location));
                // Only the origin pass records resolved points; costs missing from the reply stay
                // at the unreachable sentinel.
                if (row < 0) { optimization.start[location] = value == null ? NativeRouteOrder.INF : value; optimization.points[location] = result.points.get(Integer.toString(location)); }
                else optimization.between[row][location] = value == null ? NativeRouteOrder.INF : value;
            }
            optimization.row++; nextRefresh = 0;
        });
    }

    RunReadiness readiness() {
        if (facts == null) return null;
        var result = new RunReadiness(); result.schema = 1; result.account = facts.account; result.generatedAt = System.currentTimeMillis() / 1000; result.runs = new ArrayList<>();
        for (String mode : MODES) {
            var plan = plans.get(mode); if (plan == null) continue;
            // JSON round trip copies the plan's readiness, so the edits below never change the
            // cached plan.
            var run = gson.fromJson(gson.toJson(plan.readiness), RunReadiness.Run.class);
            if (Set.of("trees", "prayer", "birdhouse").contains(mode)) {
                List<String> strategy = new ArrayList<>();
                // While preparation is pending the displayed demand is the preparation supplies.
                var display = plan.preparation.isEmpty() ? plan.supplies : plan.preparationSupplies;
                if (!plan.preparation.isEmpty()) strategy.add(plan.preparationBatched ? "Prepare in batches; the setup updates as seedlings grow." : "Pot seedlings first; the setup shows this preparation step.");
                if (plan.deferredPatches > 0) strategy.add(plan.deferredPatches + " patches saved for the next trip. Bank after this trip, then start again.");
                if (plan.route != null && !plan.route.stops.isEmpty()) strategy.add("Stops: " + plan.route.stops.stream().map(stop -> stop.location).collect(Collectors.joining(" → ")));
                List<String> shortages = new ArrayList<>();
                // Shortages are listed only for items with some in the vault: need 5, accessible
                // 2, some vaulted gives "3 × name".
                for (var demand : display.entrySet()) if (facts.stock.accessible(demand.getKey()) < demand.getValue() && facts.stock.vault.getOrDefault(demand.getKey(), 0) > 0)
                    shortages.add((demand.getValue() - facts.stock.accessible(demand.getKey())) + " × " + client.getItemDefinition(demand.getKey()).getName());
                var collection = NativeLeprechaun.withdrawals(display, facts.stock);
                if (!collection.isEmpty()) strategy.add("Collect from tool leprechaun: " + collection.entrySet().stream().map(entry -> entry.getValue() + " × " + client.getItemDefinition(entry.getKey()).getName()).collect(Collectors.joining(", ")));
                if (!shortages.isEmpty()) strategy.add("Seed vault: " + String.join(", ", shortages));
                var optimization = optimizations.get(mode); if (optimization != null && optimization.done && (optimization.incomplete || optimization.solution.covered < optimization.solution.total)) strategy.add("Some routes could not be verified; only reachable stops included.");
                run.strategy = String.join("\n", strategy);
            }
            // A travel error downgrades ready or partial runs to unknown and appends the error.
            if (travelErrors.containsKey(mode)) { run.detail += "\n" + travelErrors.get(mode); if (run.status.equals("ready") || run.status.equals("partial")) { run.status = "unknown"; run.ready = 0; } }
            if (setupErrors.containsKey(mode)) { run.status = "blocked"; run.ready = 0; run.detail += " " + setupErrors.get(mode); }
            result.runs.add(run);
        }
        return result;
    }

    void configureActivity(ActivityRoute route) {
        // Passes three flags: item 22883 planned or carried, none of it accessible but some
        // vaulted, and item 5341 planned.
        if (route.mode.equals("hespori") && facts != null) { var hespori = plans.get("hespori"); route.configureHespori(hespori != null && hespori.supplies.containsKey(22883) || facts.stock.carried.getOrDefault(22883, 0) > 0, facts.stock.accessible(22883) < 1 && facts.stock.vault.getOrDefault(22883, 0) > 0, hespori != null && hespori.supplies.containsKey(5341)); }
    }

    /**
     * Empty when the automatic running gear preference is off.
     */
    private Map<Integer, List<Integer>> runningGear(String mode) { return facts.preferences.automaticRunningGear ? NativeRunningGear.options(mode, facts.stock, client::getItemDefinition) : Map.of(); }
    String applySetup(String mode) { return applySetup(mode, false); }
    String applySetup(String mode, boolean preserve) {
        // Refuses when cached facts belong to a different profile than the one now logged in.
        if (facts == null || !Objects.equals(profile, config.getRSProfileKey())) throw new IllegalStateException("Waiting for this account's observations");
        var plan = plans.get(mode); if (plan == null) throw new IllegalStateException("Plan unavailable");
        // Contract mode in region 4922 skips the travel error check, as do plans with a
        // preparation step.
        boolean inGuild = mode.equals("contract") && client.getLocalPlayer().getWorldLocation().getRegionID() == 4922;
        boolean preparation = !plan.preparation.isEmpty();
        if (travelErrors.containsKey(mode) && !inGuild && !preparation) throw new IllegalStateException(travelErrors.get(mode));
        var travel = tripTravel.getOrDefault(mode, travelSupplies.getOrDefault(mode, Map.of()));
        // Counts already deferred patches too, so after shrinking the deferred count stays
        // relative to the full trip: 6 patches trimmed to 4 leaves 2 deferred.
        int requestedPatches = plan.route == null ? 0 : patchCount(plan) + plan.deferredPatches;
        Map<String, Object> request;
        // Each pass previews the setup; while it needs more slots than capacity, the plan or
        // supplies are shrunk and the preview repeats.
        while (true) {
        request = setupRequest(mode, plan, travel, preserve);
        request.put("preview", true); send.accept(new PluginMessage("inventory-setups", "apply-native-plan", request));
        if (!Boolean.TRUE.equals(request.get("success"))) throw new IllegalStateException(Objects.toString(request.get("error"), "Enable the updated Inventory Setups plugin"));
        if (!(request.get("slots") instanceof Integer slots)) throw new IllegalStateException("Update Inventory Setups for inventory capacity planning");
        // Capacity is 28 when preparing, 26 for prayer, 27 for trees and 28 otherwise.
        int capacity = preparation ? 28 : mode.equals("prayer") ? 26 : mode.equals("trees") ? 27 : 28;
        if (slots > capacity) {
            if (preparation) {
                // Shrinks item 5354 first, otherwise the first seedling or watered seedling id, by
                // one unit per pass.
                Integer pot = plan.preparationSupplies.containsKey(5354) ? Integer.valueOf(5354) : plan.preparationSupplies.keySet().stream().filter(id -> NativeRules.DATA.trees.stream().anyMatch(tree -> tree.seedling == id || tree.watered == id)).findFirst().orElse(null);
                if (pot == null) throw new IllegalStateException("No room for potting tools alongside the saved manual items");
                int amount = plan.preparationSupplies.get(pot) - 1;
                // Refuses to drop the last unit when no other seedling or watered seedling would
                // remain.
                if (amount == 0 && plan.preparationSupplies.entrySet().stream().noneMatch(entry -> entry.getKey() != pot && NativeRules.DATA.trees.stream().anyMatch(tree -> tree.seedling == entry.getKey() || tree.watered == entry.getKey())))
                    throw new IllegalStateException("The saved manual items leave no room for a pot or seedling");
                if (amount == 0) plan.preparationSupplies.remove(pot); else plan.preparationSupplies.put(pot, amount);
                plan.preparationBatched = true; continue;
            }
            // Farm trips shrink by dropping the last stop and replanning the rest in order. Stops
            // of 3, 2 and 2 patches leave 5 selected, which uses prefixes.get(4).
            if (Set.of("trees", "prayer").contains(mode) && plan.route != null && plan.route.stops.size() > 1) {
                var locations = plan.route.stops.subList(0, plan.route.stops.size() - 1).stream().map(stop -> stop.location).collect(Collectors.toList());
                facts.locationOrder = locations; try { plan = NativeFarmPlanner.plan(mode, facts); } finally { facts.locationOrder = null; }
                int selected = patchCount(plan); var prefixes = travelPrefixes.get(mode);
                // Without a prefix long enough the trip cannot be shortened yet.
                if (selected == 0 || prefixes == null || prefixes.size() < selected) throw new IllegalStateException("Preparing account travel supplies for a smaller trip");
                travel = prefixes.get(selected - 1); plan.deferredPatches = requestedPatches - selected;
                plan.route.sessionMessage = "Trip complete; bank and start again for the remaining " + plan.deferredPatches + " patches."; continue;
            }
            throw new IllegalStateException("The saved manual items leave too little room for one farm stop");
        }
        break; }
        // Applies for real only after a preview fits; the possibly shortened plan and its trip
        // supplies are cached only after success.
        request.remove("preview"); send.accept(new PluginMessage("inventory-setups", "apply-native-plan", request));
        if (!Boolean.TRUE.equals(request.get("success"))) throw new IllegalStateException(Objects.toString(request.get("error"), "Enable the updated Inventory Setups plugin")); plans.put(mode, plan);
        tripTravel.put(mode, travel);
        return (String) request.get("setup");
    }

    /**
     * Needs a non-null route.
     */
    private static int patchCount(NativeFarmPlanner.Plan plan) { return plan.route.stops.stream().mapToInt(stop -> stop.patches.size()).sum(); }
    String preparationStatus(String mode) {
        var plan = plans.get(mode); if (plan == null) return null;
        // Setup errors come first; travel errors are reported only when no preparation step is
        // pending.
        if (setupErrors.containsKey(mode)) return setupErrors.get(mode);
        if (plan.preparation.isEmpty() && travelErrors.containsKey(mode)) return travelErrors.get(mode);
        return plan.preparation.isEmpty() ? "Saplings ready; press Start new run." : plan.preparationBatched ? "Prepare seedlings in batches; the setup updates as they grow." : "Prepare the seeds/seedlings shown in the setup, water them, then wait for saplings.";
    }

    private Map<String, Object> setupRequest(String mode, NativeFarmPlanner.Plan plan, Map<Integer, Integer> travel, boolean preserve) {
        boolean preparation = !plan.preparation.isEmpty();
        var supplies = new LinkedHashMap<Integer, Integer>(preparation ? plan.preparationSupplies : plan.supplies);
        // Travel supplies are added only for the trip itself, summing with any amount the plan
        // already needs.
        if (!preparation) travel.forEach((id, amount) -> supplies.merge(id, amount, Integer::sum));
        // Modes without a chosen magic plan use a default built with 0.
        var spells = magicPlans.getOrDefault(mode, new NativeMagicPlan(0, facts.stock));
        Map<Integer, Integer> requestedPouch;
        if (Set.of("trees", "prayer", "birdhouse", "contract").contains(mode)) {
            requestedPouch = spells.fillPouch(supplies, pouch, id -> client.getItemDefinition(id).getName().toLowerCase(Locale.ROOT).endsWith(" rune"));
        } else {
            requestedPouch = new LinkedHashMap<>();
            // Iterates a copy so entries can be removed. A need of 10 with 12 in the pouch moves
            // to the pouch request; with 8 it stays in supplies.
            for (var entry : new HashMap<>(supplies).entrySet()) if (pouch.getOrDefault(entry.getKey(), 0) >= entry.getValue()) {
                requestedPouch.put(entry.getKey(), entry.getValue()); supplies.remove(entry.getKey());
            }
            if (!requestedPouch.isEmpty() && spells.pouchId > 0) supplies.put(spells.pouchId, 1);
        }
        // Managed ids are the items the setup may change: plan items, travel-like items matched by
        // name, fixed id lists and this mode's travel supplies.
        var managed = new HashSet<>(plan.managedIds);
        for (int id : travelItems) {
            String name = client.getItemDefinition(id).getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(" rune") || name.contains("rune pouch") || name.contains("teleport") || name.contains("necklace") || name.contains("amulet") || name.contains("pendant") || name.contains("ring of") || name.contains("blessing") || name.contains("cloak") || name.contains("hilt") || name.contains("ectophial") || id == 995 || id == 772 || id == 9084) managed.add(id);
        }
        managed.addAll(List.of(5343, 952, 5341, 22997, 21483, 6034, 5325, 5354, 5331, 5333, 5334, 5335, 5336, 5337, 5338, 5339, 5340, 13353));
        managed.addAll(List.of(29271, 29273, 29275, 33120)); managed.addAll(travelSupplies.getOrDefault(mode, Map.of()).keySet());
        var request = new HashMap<String, Object>(); request.put("profile", profile); request.put("mode", mode); request.put("name", BriveVioPlugin.setupName(mode));
        // Offers the first ring in this list order that is accessible.
        if (Set.of("prayer", "trees", "contract", "birdhouse").contains(mode)) for (int ring : List.of(2552, 2554, 2556, 2558, 2560, 2562, 2564, 2566)) if (facts.stock.accessible(ring) > 0) { request.put("optionalRing", ring); break; }
        if (Set.of("prayer", "trees").contains(mode)) {
            var farmingIds = new HashSet<Integer>();
            NativeRules.DATA.herbs.forEach(crop -> farmingIds.add(crop.item_id));
            NativeRules.DATA.trees.forEach(crop -> { farmingIds.add(crop.item_id); farmingIds.add(crop.sapling_id); farmingIds.add(crop.seedling); farmingIds.add(crop.watered); });
            NativeRules.DATA.contractCrops.values().forEach(crop -> farmingIds.add(crop.id));
            request.put("farmCropIds", farmingIds);
        }
        // A travel weapon is named only when the trip's supplies include it.
        if (!preparation && spells.weapon > 0 && supplies.containsKey(spells.weapon)) request.put("travelWeapon", spells.weapon);
        request.put("runningGear", runningGear(mode)); request.put("existingOnly", preserve);
        request.put("supplies", supplies); request.put("managedIds", managed); request.put("pouch", requestedPouch);
        return request;
    }

    Map<String, Object> dashboard() {
        if (facts == null) return Map.of(); var result = new LinkedHashMap<String, Object>();
        result.put("schema", 1); result.put("native", true); result.put("account", facts.account); result.put("generatedAt", System.currentTimeMillis() / 1000); result.put("readiness", readiness());
        var routes = new LinkedHashMap<String, RoutePlan>(); var supplies = new LinkedHashMap<String, List<Map<String, Object>>>();
        for (String mode : MODES) {
            var plan = plans.get(mode); if (plan == null) continue; if (plan.route != null) routes.put(mode, plan.route);
            var items = new LinkedHashMap<Integer, Integer>(plan.preparation.isEmpty() ? plan.supplies : plan.preparationSupplies);
            // Trip travel is added to displayed supplies unless preparation is pending, matching
            // what applySetup sends.
            if (plan.preparation.isEmpty()) tripTravel.getOrDefault(mode, travelSupplies.getOrDefault(mode, Map.of())).forEach((id, amount) -> items.merge(id, amount, Integer::sum));
            var list = new ArrayList<Map<String, Object>>(); items.forEach((id, amount) -> list.add(Map.of("id", id, "quantity", amount, "name", client.getItemDefinition(id).getName())));
            supplies.put(mode, list);
        }
        result.put("leprechaun", facts.stock.leprechaun); result.put("routes", routes); result.put("supplies", supplies); return result;
    }

    RoutePlan route(String mode, Set<String> excluded, boolean waitForCompost) {
        if (facts == null) throw new IllegalStateException("Waiting for account observations");
        // The contract plan is rebuilt with the current time and the caller's exclusions,
        // replacing the cached one.
        if (mode.equals("contract")) { facts.now = System.currentTimeMillis() / 1000; plans.put(mode, contractPlan(ContractState.read(client, plugins), excluded, waitForCompost)); }
        var plan = plans.get(mode); if (plan == null || plan.route == null) throw new IllegalStateException("Route unavailable");
        if (!plan.preparation.isEmpty()) throw new IllegalStateException("Tree Run preparation: " + plan.preparation.entrySet().stream().map(entry -> entry.getValue() + " × " + client.getItemDefinition(entry.getKey()).getName()).collect(Collectors.joining(", ")) + ". Seeds/seedlings and potting tools are shown in the setup. Water them, then wait for saplings.");
        // Farm modes check farmingAvailable and other modes check available; contract skips this
        // supply check.
        if (!mode.equals("contract")) for (var entry : plan.supplies.entrySet()) if ((Set.of("trees", "prayer").contains(mode) ? facts.stock.farmingAvailable(entry.getKey()) : facts.stock.available(entry.getKey())) < entry.getValue())
            throw new IllegalStateException("Need " + entry.getValue() + " " + client.getItemDefinition(entry.getKey()).getName() + " before starting");
        return plan.route;
    }
}
