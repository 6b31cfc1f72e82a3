/*
 * Builds a run plan for one of three modes (herb-style farming, tree farming or birdhouses) from a
 * snapshot of account facts. plan() sends the work to a mode builder, trims any preparation list
 * to an inventory with batchPreparation(), then checks every required supply against stock and
 * blocks the run when one is short. base() fills the route and readiness fields that every builder
 * shares. The farming builder filters patch data by location order, preferences and accessible(),
 * gives each patch one owned seed or tree from a decrementing copy of stock, and totals supplies.
 * Readiness comes from patch or timer states, and later checks can override it.
 */
package brivevio;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

final class NativeFarmPlanner {
    /**
     * Input snapshot for one account, filled by the caller before plan(); now is in epoch seconds,
     * patches is keyed by the target patch key, and birdTimers maps a varp to a
     * "stage:epochSeconds" string.
     */
    static final class Facts {
        String account;
        List<String> locationOrder;
        NativeStock stock;
        NativePreferences preferences;
        int farming, herblore, hunter, crafting, magic, sailing, woodcutting;
        boolean bareHandedPlanting, morytaniaElite;
        long now;
        Set<String> quests = new HashSet<>(), unlockedAtes = new HashSet<>();
        Map<String, NativePatchStates.State> patches = Map.of();
        Map<Integer, String> birdTimers = Map.of();
        IntFunction<String> itemName;
        boolean done(String quest){return quests.contains(quest);}
    }

    /**
     * Result of plan(): supplies holds item quantities for the whole run, preparation holds
     * saplings still to be grown, and preparationSupplies holds the items needed to grow them.
     */
    static final class Plan {
        RoutePlan route;
        RunReadiness.Run readiness;
        final Map<Integer, Integer> supplies = new LinkedHashMap<>(), preparation = new LinkedHashMap<>(), preparationSupplies = new LinkedHashMap<>();
        boolean preparationBatched;
        int deferredPatches;
        final Set<Integer> managedIds = new HashSet<>();
        final List<String> warnings = new ArrayList<>();
    }

    static Plan plan(String mode, Facts facts) {
        // Only "birdhouse" and "trees" are tested; any other mode, "herbs" included, builds the
        // herb, flower and allotment plan.
        Plan plan = mode.equals("birdhouse") ? birdhouses(facts) : farming(mode.equals("trees"), facts);
        if (!plan.preparationSupplies.isEmpty()) batchPreparation(plan);
        int builderWarnings = plan.warnings.size();
        for (var required : plan.supplies.entrySet())
            if (facts.stock.farmingAvailable(required.getKey()) < required.getValue()) {
                plan.warnings.add("Need " + required.getValue() + " " + (facts.itemName == null ? "item " + required.getKey() : facts.itemName.apply(required.getKey())));
                plan.readiness.status = "blocked";
                plan.readiness.ready = 0;
            }
        // The supply warnings are joined with "; " and added after whatever detail the builder left;
        // the builder already added its own.
        if (plan.warnings.size() > builderWarnings) plan.readiness.detail += " " + String.join("; ", plan.warnings.subList(builderWarnings, plan.warnings.size()));
        return plan;
    }

    /**
     * Fits preparationSupplies into 28 slots and records in preparationBatched whether anything
     * was trimmed or dropped.
     */
    static void batchPreparation(Plan plan) {
        // Set of raw tree item ids from the rule data, used to give those items first claim on
        // slots.
        var trees = NativeRules.DATA.trees.stream().map(tree -> tree.item_id).collect(Collectors.toSet());
        var original = new LinkedHashMap<>(plan.preparationSupplies);
        var batched = new LinkedHashMap<Integer, Integer>();
        // In the first pass each qualifying entry uses exactly one slot whatever its quantity; in
        // the second pass an entry uses one slot per unit.
        int slots = 28;
        // Tree items and their preparation tools take inventory slots first;
        // other supplies fill what is left, and item 5354 goes last.
        for (var entry : original.entrySet())
            if ((trees.contains(entry.getKey()) || entry.getKey() == 5325 || entry.getKey() == 13353 || (entry.getKey() >= 5333 && entry.getKey() <= 5340)) && slots > 0) {batched.put(entry.getKey(), entry.getValue()); slots--;}
        for (var entry : original.entrySet()) {
            if (batched.containsKey(entry.getKey()) || entry.getKey() == 5354) continue;
            // For example, if three tree entries have taken 3 slots, 25 remain, and a supply of 30
            // is cut to 25, leaving nothing for later entries or item 5354.
            int stack = Math.min(slots, entry.getValue());
            if (stack > 0) {batched.put(entry.getKey(), stack); slots -= stack;}
        }
        int stack = Math.min(slots, original.getOrDefault(5354, 0));
        if (stack > 0) batched.put(5354, stack);
        // Map equality ignores order, so only a change in quantities or keys sets the flag.
        plan.preparationBatched = !batched.equals(original);
        plan.preparationSupplies.clear();
        plan.preparationSupplies.putAll(batched);
    }

    private static Plan base(String mode, Facts facts) {
        var plan = new Plan();
        plan.route = new RoutePlan();
        plan.route.schema = 1;
        plan.route.account = facts.account;
        plan.route.mode = mode;
        // generatedAt is an ISO-8601 instant built from the epoch seconds in facts.now.
        plan.route.generatedAt = Instant.ofEpochSecond(facts.now).toString();
        plan.route.stops = new ArrayList<>();
        plan.readiness = new RunReadiness.Run();
        // Readiness reports the "herbs" mode as "prayer"; other modes keep their own name.
        plan.readiness.mode = mode.equals("herbs") ? "prayer" : mode;
        // Defaults that stand until a builder sets status and detail from observed states.
        plan.readiness.status = "unknown";
        plan.readiness.detail = "Open your bank to record supplies";
        return plan;
    }

    static boolean accessible(NativeRules.Patch patch, Facts facts) {
        // Guild patches can be turned off by the contract preference; otherwise fruit, celastrus
        // and redwood need Farming 85, normal and herb need 65, and every other kind needs 45.
        if (patch.location.equals("Farming Guild")) return !facts.preferences.reserveGuildForContracts && facts.farming >= (Set.of("fruit", "celastrus", "redwood").contains(patch.kind) ? 85 : Set.of("normal", "herb").contains(patch.kind) ? 65 : 45);
        return switch (patch.location) {
            case "Morytania" -> facts.done("PRIEST_IN_PERIL");
            case "Varlamore" -> facts.done("CHILDREN_OF_THE_SUN");
            case "Troll Stronghold" -> facts.done("MY_ARMS_BIG_ADVENTURE");
            case "Weiss" -> facts.done("MAKING_FRIENDS_WITH_MY_ARM");
            // Harmony Island herb patches also need the elite flag, while other kinds there need
            // only the quest.
            case "Harmony Island" -> facts.done("THE_GREAT_BRAIN_ROBBERY") && (!patch.kind.equals("herb") || facts.morytaniaElite);
            case "Anglers' Retreat" -> facts.sailing >= 51;
            case "Lletya" -> facts.done("MOURNINGS_END_PART_I");
            case "Prifddinas" -> facts.done("SONG_OF_THE_ELVES");
            case "Gnome Stronghold" -> true;
            case "Tree Gnome Village" -> true;
            case "Fossil Island" -> facts.done("BONE_VOYAGE");
            case "Locus Oasis" -> facts.done("THE_RIBBITING_TALE_OF_A_LILY_PAD_LABOUR_DISPUTE");
            case "Nemus Retreat" -> facts.done("CHILDREN_OF_THE_SUN");
            case "Kastori" -> facts.done("CHILDREN_OF_THE_SUN") && (facts.done("TWILIGHTS_PROMISE") || facts.unlockedAtes.contains("Kastori"));
            case "Tai Bwo Wannai" -> facts.farming >= 72;
            // Locations not listed here are always accessible.
            default -> true;
        };
    }

    private static List<NativeRules.Seed> herbs(Facts facts) {
        // Keeps herb seeds the player can plant, has enabled and holds at least one of.
        var seeds = NativeRules.DATA.herbs.stream().filter(seed -> seed.level <= facts.farming && facts.preferences.cropEnabled(seed.item_id) && facts.stock.available(seed.item_id) > 0).collect(Collectors.toCollection(ArrayList::new));
        var preferred = facts.preferences.automaticHerbPriority ? preferredHerb(facts) : 0;
        var order = facts.preferences.orderedHerbs();
        // The automatic preferred herb sorts first and the rest follow the user order; indexOf
        // gives -1 for a seed missing from that order, which places it ahead of listed seeds.
        seeds.sort(Comparator.<NativeRules.Seed>comparingInt(seed -> seed.item_id == preferred ? 0 : 1).thenComparingInt(seed -> order.indexOf(seed.item_id)));
        return seeds;
    }

    /**
     * Picks the herb seed to favour by walking potions in priority order and returning the first
     * one that still needs doses after stocked herbs and secondaries are used; returns 0 when no
     * names are available or no potion qualifies.
     */
    static int preferredHerb(Facts facts) {
        if (facts.itemName == null) return 0;
        var itemCounts = new HashMap<String, Integer>();
        var names = new HashSet<>(facts.stock.bank.keySet());
        names.addAll(facts.stock.carried.keySet());
        names.addAll(facts.stock.vault.keySet());
        // Counts are merged by lowercased item name, so several ids with the same name add into
        // one total.
        for (int item : names) itemCounts.merge(facts.itemName.apply(item).toLowerCase(Locale.ROOT), facts.stock.available(item), Integer::sum);
        var herbs = new HashMap<String, Integer>();
        var secondaryStock = new HashMap<String, Integer>();
        for (var potion : NativeRules.DATA.potions) {
            // putIfAbsent makes potions that share a herb seed or a secondary share one pool,
            // which later potions draw down.
            herbs.putIfAbsent(potion.herb_seed, potion.primary_items.stream().mapToInt(name -> itemCounts.getOrDefault(name.toLowerCase(Locale.ROOT), 0)).sum());
            secondaryStock.putIfAbsent(potion.secondary, itemCounts.getOrDefault(potion.secondary.toLowerCase(Locale.ROOT), 0));
        }

        for (var potion : NativeRules.DATA.potions.stream().sorted(Comparator.comparingInt(value -> -value.priority)).toList()) {
            int doses = 0;
            // Dose totals count each "(n)" variant n times; for example 2 of "(4)" and 1 of "(3)"
            // give 11 doses.
            for (int level = 1; level <= 4; level++) doses += level * itemCounts.getOrDefault((potion.name + "(" + level + ")").toLowerCase(Locale.ROOT), 0);
            // Target is the number of herbs needed, at three doses each rounded up: 10 wanted and
            // 4 held gives (10 - 4 + 2) / 3 = 2; a potion past its retire level wants none.
            int target = potion.retire_at_herblore > 0 && facts.herblore >= potion.retire_at_herblore ? 0 : Math.max(0, (potion.target_doses - doses + 2) / 3);
            int primary = Math.min(target, herbs.getOrDefault(potion.herb_seed, 0));
            herbs.merge(potion.herb_seed, -primary, Integer::sum);
            int secondaries = Math.min(primary, secondaryStock.getOrDefault(potion.secondary, 0));
            secondaryStock.merge(potion.secondary, -secondaries, Integer::sum);
            boolean craftable = potion.secondary_seed != null && facts.farming >= potion.secondary_farming_level && itemCounts.getOrDefault(potion.secondary_seed.toLowerCase(Locale.ROOT), 0) > 0;
            // When the secondary can be grown, every herb still short counts; otherwise the
            // shortfall is capped by the secondary stock left over.
            int remaining = craftable ? target - primary : Math.min(target - primary, secondaryStock.getOrDefault(potion.secondary, 0));
            // A potion counts only if its Herblore level is at most 10 above the player's, and the
            // seed returned must also be plantable and owned.
            if (remaining > 0 && potion.herblore_level <= facts.herblore + 10) {
                for (var seed : NativeRules.DATA.herbs)
                    if (seed.name.equals(potion.herb_seed) && seed.level <= facts.farming && facts.stock.available(seed.item_id) > 0) return seed.item_id;
            }
        }
        return 0;
    }

    private static Plan farming(boolean trees, Facts facts) {
        var plan = base(trees ? "trees" : "herbs", facts);
        // A patch needs to be in the location order when one is given, enabled, accessible, and of
        // a kind that belongs to the mode.
        var eligible = NativeRules.DATA.patches.stream().filter(patch -> (facts.locationOrder == null || facts.locationOrder.contains(patch.location))
                && facts.preferences.patchEnabled(patch) && accessible(patch, facts)
                && (trees ? Set.of("normal", "fruit", "hardwood", "calquat", "celastrus", "redwood", "crystal").contains(patch.kind)
                : Set.of("herb", "flower", "allotment").contains(patch.kind))).collect(Collectors.toList());
        var order = List.of("Catherby", "Falador", "Ardougne", "Morytania", "Varlamore", "Hosidius");
        // Herb mode follows the fixed location order, unlisted locations go to the end, and the
        // stable sort keeps data order among ties.
        if (!trees) eligible.sort(Comparator.comparingInt(patch -> {int index = order.indexOf(patch.location); return index < 0 ? 100 : index;}));
        if (facts.locationOrder != null) eligible.sort(Comparator.comparingInt(patch -> facts.locationOrder.indexOf(patch.location)));
        // Working copy of stock for every managed id; each assignment below takes units from it so
        // one seed is never promised to two patches.
        var available = new HashMap<Integer, Integer>();
        var herbList = herbs(facts);
        for (var seed : NativeRules.DATA.herbs) plan.managedIds.add(seed.item_id);
        for (var tree : NativeRules.DATA.trees) for (int item : new int[]{tree.sapling_id, tree.watered, tree.seedling, tree.item_id}) plan.managedIds.add(item);
        for (var kind : List.of("FLOWER", "ALLOTMENT")) for (var crop : NativeRules.DATA.cropsFor(kind)) plan.managedIds.add(crop.id);
        for (int item : plan.managedIds) available.put(item, facts.stock.available(item));

        int total = 0, ready = 0, known = 0, growing = 0;
        var stops = new LinkedHashMap<String, RoutePlan.Stop>();
        for (var patch : eligible) {
            // Patches with nothing plantable under current level and preferences are skipped
            // before they count toward total.
            if (patch.kind.equals("herb") && NativeRules.DATA.herbs.stream().noneMatch(seed -> seed.level <= facts.farming && facts.preferences.cropEnabled(seed.item_id))) continue;
            var crops = Set.of("flower", "allotment").contains(patch.kind) ? NativeRules.DATA.cropsFor(patch.type) : List.<NativeRules.Crop>of();
            if (!crops.isEmpty() && crops.stream().noneMatch(crop -> facts.preferences.cropEnabled(crop.id) && NativeRules.DATA.levels.get(NativeRules.DATA.cropKey(crop)) <= facts.farming))
                continue;
            if (trees && NativeRules.DATA.trees.stream().noneMatch(tree -> tree.kind.equals(patch.kind) && tree.level <= facts.farming && facts.preferences.cropEnabled(tree.item_id) && tree.xp >= facts.preferences.minimumTreeXp))
                continue;
            var stopPatch = NativePatchStates.target(patch);
            // A patch with no recorded state gets a default State and counts as not known.
            var state = facts.patches.getOrDefault(stopPatch.key, new NativePatchStates.State());
            total++;
            if (state.known) known++;
            // Growing patches get no planting stop; readiness tracks the earliest future readyAt
            // among them.
            if (state.growing(facts.now)) {
                growing++;
                if (state.readyAt > facts.now && (plan.readiness.readyAt == 0 || state.readyAt < plan.readiness.readyAt)) plan.readiness.readyAt = state.readyAt;
                // Only an explicit false counts; a null caredFor adds no compost stop.
                if (Boolean.FALSE.equals(state.caredFor)) {
                    stopPatch.crop = Objects.toString(state.produce, patch.type);
                    stopPatch.observedState = "GROWING";
                    // The stop is keyed by location, so a later patch there that does get planted
                    // joins the stop with this travel text.
                    stops.computeIfAbsent(patch.location, key -> {var stop = new RoutePlan.Stop(); stop.location = key; stop.travel = "Compost the existing crop"; stop.patches = new ArrayList<>(); return stop;}).patches.add(stopPatch);
                    ready++;
                }
                continue;
            }
            if (trees) {
                NativeRules.Tree selectedTree = null;
                int selectedItem = 0;
                // Takes the first tree in data order that passes the filters and is owned in any
                // form, checking sapling, watered, seedling and raw item in that order.
                for (var tree : NativeRules.DATA.trees) {
                    if (!tree.kind.equals(patch.kind) || tree.level > facts.farming || !facts.preferences.cropEnabled(tree.item_id) || tree.xp < facts.preferences.minimumTreeXp) continue;
                    for (int item : new int[]{tree.sapling_id, tree.watered, tree.seedling, tree.item_id})
                        if (available.getOrDefault(item, 0) > 0) {selectedTree = tree; selectedItem = item; break;}
                    if (selectedTree != null) break;
                }
                if (selectedTree == null) {plan.warnings.add("No enabled, owned " + patch.kind + " tree for " + patch.location); continue;}
                available.merge(selectedItem, -1, Integer::sum);
                stopPatch.crop = selectedTree.sapling;
                stopPatch.farmingLevelRequired = selectedTree.level;
                plan.supplies.merge(selectedItem, 1, Integer::sum);
                // Anything other than a sapling has to be grown into one before the run,
                // so such a patch never counts as ready.
                if (selectedItem != selectedTree.sapling_id) {
                    plan.preparation.merge(selectedTree.sapling_id, 1, Integer::sum);
                    plan.preparationSupplies.merge(selectedItem, 1, Integer::sum);
                    // Starting from the raw item needs one 5325 in all and one more 5354 per tree,
                    // in both the run and the preparation lists.
                    if (selectedItem == selectedTree.item_id) {
                        plan.supplies.put(5325, 1);
                        plan.supplies.merge(5354, 1, Integer::sum);
                        plan.preparationSupplies.put(5325, 1);
                        plan.preparationSupplies.merge(5354, 1, Integer::sum);
                    }
                    if (selectedItem == selectedTree.item_id || selectedItem == selectedTree.seedling) {
                        // Seedlings need watering: take the first can held, else item 5340.
                        int can = List.of(13353, 5340, 5339, 5338, 5337, 5336, 5335, 5334, 5333)
                                .stream().filter(id -> facts.stock.accessible(id) > 0).findFirst().orElse(5340);
                        plan.supplies.put(can, 1);
                        plan.preparationSupplies.put(can, 1);
                    }
                } else if (state.known) ready++;
            } else if (patch.kind.equals("herb")) {
                // Takes the first seed in herbs() order that this run has not used up yet.
                var seed = herbList.stream().filter(candidate -> available.getOrDefault(candidate.item_id, 0) > 0).findFirst().orElse(null);
                if (seed == null) {plan.warnings.add("No enabled, owned herb seed for " + patch.location); continue;}
                available.merge(seed.item_id, -1, Integer::sum);
                plan.supplies.merge(seed.item_id, 1, Integer::sum);
                stopPatch.crop = seed.name;
                stopPatch.farmingLevelRequired = seed.level;
                if (state.known) ready++;
            } else {
                // Among enabled, level-allowed crops with enough seeds for one planting, chooses
                // the highest-level one.
                var selectedCrop = crops.stream().filter(candidate -> facts.preferences.cropEnabled(candidate.id) && NativeRules.DATA.levels.get(NativeRules.DATA.cropKey(candidate)) <= facts.farming && available.getOrDefault(candidate.id, 0) >= candidate.quantity).max(Comparator.comparingInt(candidate -> NativeRules.DATA.levels.get(NativeRules.DATA.cropKey(candidate)))).orElse(null);
                if (selectedCrop == null) {plan.warnings.add("No enabled, owned " + patch.kind + " seed for " + patch.location); continue;}
                available.merge(selectedCrop.id, -selectedCrop.quantity, Integer::sum);
                plan.supplies.merge(selectedCrop.id, selectedCrop.quantity, Integer::sum);
                stopPatch.crop = selectedCrop.name;
                stopPatch.optionalSeedId = selectedCrop.id;
                stopPatch.optionalSeedQuantity = selectedCrop.quantity;
                stopPatch.farmingLevelRequired = NativeRules.DATA.levels.get(NativeRules.DATA.cropKey(selectedCrop));
                if (state.known) ready++;
            }
            // Planted patches carry the recorded state, weeds as "WEEDS" since their crop state is
            // GROWING too; only growing crops were labelled "GROWING" above.
            stopPatch.observedState = "WEEDS".equals(state.produce) ? "WEEDS" : state.state;
            stops.computeIfAbsent(patch.location, key -> {var stop = new RoutePlan.Stop(); stop.location = key; stop.travel = "Follow Shortest Path to " + key; stop.patches = new ArrayList<>(); return stop;}).patches.add(stopPatch);
        }
        plan.route.stops.addAll(stops.values());
        if (!plan.route.stops.isEmpty()) {
            // Route-wide items are added once, only when at least one stop exists.
            plan.supplies.put(952, 1);
            plan.supplies.put(5341, 1);
            if (!trees && !facts.bareHandedPlanting) plan.supplies.put(5343, 1);
            if (facts.stock.farmingAvailable(7409) > 0) plan.supplies.put(7409, 1);
            // Counts every patch on the route, including growing patches that only get compost.
            int patchCount = plan.route.stops.stream().mapToInt(stop -> stop.patches.size()).sum();
            if (facts.stock.accessible(22997) > 0 || facts.stock.storedBucketUsable(patchCount)) plan.supplies.put(22997, 1);
            else {
                // For example, 5 patches and 3 of item 21483 in stock give 3 of 21483 and 2 of
                // 6034.
                int compost = Math.min(patchCount, facts.stock.farmingAvailable(21483));
                if (compost > 0) plan.supplies.put(21483, compost);
                if (compost < patchCount) plan.supplies.put(6034, patchCount - compost);
            }
            // Checks patch.type, not kind, for the log requirement.
            if (trees && plan.route.stops.stream().flatMap(stop -> stop.patches.stream()).anyMatch(patch -> Set.of("CELASTRUS", "CRYSTAL_TREE").contains(patch.type))) {
                int[] logs = {6739, 1359, 1357, 1355, 1361, 1353, 1349, 1351};
                int[] levels = {61, 41, 31, 21, 11, 6, 1, 1};
                int log = 1351;
                // Takes the first log in list order that the player can cut and holds; if none
                // fits, it falls back to 1351.
                for (int index = 0; index < logs.length; index++) if (facts.woodcutting >= levels[index] && facts.stock.accessible(logs[index]) > 0) {log = logs[index]; break;}
                plan.supplies.put(log, 1);
            }
            // Item 995 needs 200 per eligible patch plus 1800 when a REDWOOD patch is routed, with
            // a minimum of 1000; 4 patches give 1000, and 6 with a redwood give 3000.
            if (trees) plan.supplies.put(995, Math.max(1000, total * 200 + (plan.route.stops.stream().flatMap(stop -> stop.patches.stream()).anyMatch(patch -> patch.type.equals("REDWOOD")) ? 1800 : 0)));
        }
        plan.readiness.total = total;
        plan.readiness.ready = ready;
        // Any ready patch gives ready or partial; otherwise growing patches give waiting, unknown
        // states give unknown, and the rest give blocked.
        plan.readiness.status = ready > 0 ? ready == total ? "ready" : "partial" : growing > 0 ? "waiting" : known < total ? "unknown" : "blocked";
        plan.readiness.detail = total == 0 ? "No eligible patches enabled" : ready + "/" + total + " patches ready; " + growing + " growing.";
        // Any item that still has to be grown into a sapling blocks the run until it is prepared.
        if (!plan.preparation.isEmpty()) {
            plan.readiness.status = "blocked";
            plan.readiness.ready = 0;
            plan.readiness.detail += " Prepare and water seedlings before departing.";
        }
        if (!plan.warnings.isEmpty()) plan.readiness.detail += " " + String.join("; ", plan.warnings);
        // An unrecorded bank overrides every earlier status and replaces the detail, warnings
        // included.
        if (!facts.stock.bankKnown) {
            plan.readiness.status = "unknown";
            plan.readiness.ready = 0;
            plan.readiness.detail = "Open this account's bank to record supplies.";
        }
        // Without a location order, the berry stop is added only when the route already has stops;
        // with one, that order must list the monastery.
        if (!trees && facts.preferences.monasteryBerries && (facts.locationOrder == null ? !plan.route.stops.isEmpty() : facts.locationOrder.contains("Ardougne Monastery"))) {
            var patch = new RoutePlan.Patch();
            patch.key = "10290.4771";
            patch.region = 10290;
            patch.varbit = 4771;
            patch.type = "BUSH";
            patch.crop = "Whiteberries";
            patch.expectedProduce = "WHITEBERRIES";
            patch.harvestOnly = true;
            patch.x = 2618;
            patch.y = 3226;
            int index = 0;
            // The stop is inserted at the last "Ardougne" index, placing it just before that stop,
            // or at the front when Ardougne is absent.
            for (int value = 0; value < plan.route.stops.size(); value++) if (plan.route.stops.get(value).location.equals("Ardougne")) index = value;
            plan.route.stops.add(index, NativeContractPlanner.stop("Ardougne Monastery", "Pick whiteberries; leave the bush planted", patch));
        }
        // A given location order is applied last, so it also places the monastery stop.
        if (facts.locationOrder != null) plan.route.stops.sort(Comparator.comparingInt(stop -> facts.locationOrder.indexOf(stop.location)));
        return plan;
    }

    private static Plan birdhouses(Facts facts) {
        var plan = base("birdhouse", facts);
        // Birdhouse plans always cover four houses.
        plan.readiness.total = 4;
        if (!facts.done("BONE_VOYAGE")) {plan.readiness.status = "blocked"; plan.readiness.detail = "Complete Bone Voyage"; return plan;}
        // Takes the first log in data order the player's levels allow and holds at least four of.
        var log = NativeRules.DATA.birdLogs.stream().filter(value -> value.hunter <= facts.hunter && value.crafting <= facts.crafting && facts.stock.accessible(value.id) >= 4).findFirst().orElse(null);
        // Among seeds held in a full load (20 for 5311, else 40), chooses the most plentiful; 0
        // means none qualify.
        var seed = List.of(5305, 5306, 5307, 5308, 5309, 5310, 5311).stream().filter(value -> facts.stock.accessible(value) >= (value == 5311 ? 20 : 40)).max(Comparator.comparingInt(facts.stock::accessible)).orElse(0);
        plan.managedIds.addAll(List.of(5305, 5306, 5307, 5308, 5309, 5310, 5311));
        NativeRules.DATA.birdLogs.forEach(value -> plan.managedIds.add(value.id));
        if (log != null) plan.supplies.put(log.id, 4);
        if (seed > 0) plan.supplies.put(seed, seed == 5311 ? 20 : 40);
        plan.supplies.put(2347, 1);
        plan.supplies.put(1755, 1);
        int known = 0, ready = 0, empty = 0;
        for (var house : NativeRules.DATA.birdhouses) {
            boolean usable = true;
            boolean observed = false;
            try {
                // Timers are stored as "stage:epochSeconds"; anything malformed counts as unknown.
                var fields = facts.birdTimers.getOrDefault(house.varp, "").split(":");
                int stage = Integer.parseInt(fields[0]);
                long planted = Long.parseLong(fields[1]);
                // Out-of-range values are treated like malformed ones: the exception is caught and
                // known is not incremented.
                if (stage < 0 || stage > 27 || planted <= 0 || planted > facts.now) throw new IllegalArgumentException();
                known++;
                observed = true;
                if (stage == 0) empty++;
                // For example, stage 6 planted at 1000 with now at 3500 is not usable before 4000,
                // and readyAt keeps the latest such time.
                usable = stage <= 0 || stage % 3 != 0 || planted + 3000L <= facts.now;
                if (!usable) plan.readiness.readyAt = Math.max(plan.readiness.readyAt, planted + 3000L);
            } catch (RuntimeException ignored) {}
            if (!usable) continue;
            if (observed) ready++;
            var patch = new RoutePlan.Patch();
            patch.key = "birdhouse." + house.varp;
            // For example, x 3712 and y 3840 give 58 * 256 + 60 = 14908.
            patch.region = (house.x >> 6) * 256 + (house.y >> 6);
            patch.varp = house.varp;
            patch.objectId = house.objectId;
            patch.x = house.x;
            patch.y = house.y;
            patch.type = "BIRDHOUSE";
            patch.crop = log == null ? "Bird house" : log.name;
            plan.route.stops.add(NativeContractPlanner.stop(house.location, house.travel + " Empty, rebuild, and fully seed the house.", patch));
        }
        // Item 8792 is asked for once per empty house.
        if (empty > 0) plan.supplies.put(8792, empty);
        plan.readiness.ready = ready;
        // Fewer than four valid timers gives unknown, even when some houses are ready.
        plan.readiness.status = known < 4 ? "unknown" : ready == 4 ? "ready" : ready > 0 ? "partial" : "waiting";
        plan.readiness.detail = ready + "/4 houses ready; " + (log == null ? "need four suitable logs" : log.name) + ".";
        // A missing log or seed, or fewer 8792 than empty houses, blocks the run and zeroes ready.
        if (log == null || seed == 0 || empty > facts.stock.accessible(8792)) {plan.readiness.status = "blocked"; plan.readiness.ready = 0; plan.readiness.detail += " Prepare logs, bait and any missing clockworks.";}
        return plan;
    }
}
