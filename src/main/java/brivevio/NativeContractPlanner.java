/*
 * Builds the next step of a Farming Guild contract session from the observed contract state, item
 * stock and user preferences. plan first settles the effective level and tier, then adds a visit
 * to Jane or work on the assigned crop's patch, then preplant, cure and care tasks for the other
 * patches. Each task is built by task, which fills its needs before boost and finish record any
 * shortfalls. A shared spendable map reserves seeds as tasks are added, so no two tasks count on
 * the same seeds. Only the first actionable task becomes a work stop, preceded by vault and bank
 * withdrawal stops sized by withdrawals.
 */
package brivevio;

import com.google.gson.Gson;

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
import java.util.stream.Collectors;

final class NativeContractPlanner {
    private static final NativeRules RULES = NativeRules.DATA;
    /**
     * Item ids whose needs are merged with max rather than summed in packing, so several tasks
     * that each need one spade or rake ask for one in total.
     */
    private static final Set<Integer> REUSABLE = Set.of(952,5341,5343,22997,7409,5329,7178,7180);
    /**
     * Candidate produce per patch type in preference order; plan swaps the herb, bush and cactus
     * orders below level 85, and the first eligible and affordable entry is chosen.
     */
    private static final Map<String,List<String>> PREFERENCES = Map.of(
        "BUSH", List.of("POISON_IVY","WHITEBERRIES","JANGERBERRIES","DWELLBERRIES"),
        "ALLOTMENT", List.of("SNAPE_GRASS","WATERMELON","STRAWBERRY","SWEETCORN"),
        "HERB", List.of("CADANTINE","LANTADYME","SNAPDRAGON","DWARF_WEED","TORSTOL","IRIT","AVANTOE","KWUARM"),
        "TREE", List.of("MAPLE","YEW","MAGIC","WILLOW","OAK"),
        "FLOWER", List.of("WHITE_LILY","LIMPWURT","WOAD","NASTURTIUM","MARIGOLD"),
        "CACTUS", List.of("POTATO_CACTUS","CACTUS"),
        "FRUIT_TREE", List.of("PALM","DRAGONFRUIT","PAPAYA","PINEAPPLE","CURRY"),
        "CELASTRUS", List.of("CELASTRUS"),
        "REDWOOD", List.of("REDWOOD"));

    /**
     * One unit of Guild work. needs maps item id to quantity in insertion order; missing holds
     * "quantity name" entries that stock cannot cover, and any entry there keeps the task out of
     * the actionable list.
     */
    static final class Task {
        RoutePlan.Patch target;
        String label;
        String detail;
        final Map<Integer,Integer> needs = new LinkedHashMap<>();
        final List<String> missing = new ArrayList<>();
    }

    /**
     * Everything one planning pass yields: the route, the ordered tasks, seed totals by item id
     * for fully stocked plant and preplant tasks, and shortage warnings.
     */
    static final class Result {
        RoutePlan route;
        final List<Task> tasks = new ArrayList<>();
        final Map<Integer,Integer> seeds = new LinkedHashMap<>();
        final List<String> warnings = new ArrayList<>();
        String tier;
        int targetLevel;
        boolean needsPie;
    }

    /**
     * Requires state.known and takes epoch in seconds. Task order matters, because only the first
     * actionable task gets a work stop.
     */
    static Result plan(String account, NativeStock stock, ContractState state,
                       NativePreferences preferences, Set<String> blocked, boolean waitForCompost,
                       long epoch) {
        if (!state.known) throw new IllegalStateException("Contract assignment is not observed yet");
        Result result = new Result();
        int base = state.farmingBaseLevel;
        int level = base;
        // A base level within 3 of a tier threshold counts as that tier, e.g. base 63 becomes 65
        // (MEDIUM) while base 61 stays 61 and is EASY.
        if (preferences.boostContracts)
            for (int tier : List.of(45, 65, 85))
                if (base < tier && base + 3 >= tier) level = tier;
        result.tier = level >= 85 ? "HARD" : level >= 65 ? "MEDIUM" : level >= 45 ? "EASY" : "LOCKED";
        // targetLevel is the tier threshold and is 45 even when LOCKED; needsPie is set when the
        // base is below it, e.g. base 63 boosted to 65 needs a pie.
        result.targetLevel = level >= 85 ? 85 : level >= 65 ? 65 : 45;
        result.needsPie = base < result.targetLevel;

        RoutePlan route = result.route = new RoutePlan();
        route.schema = 1;
        route.account = account;
        route.mode = "contract";
        route.generatedAt = Instant.ofEpochSecond(epoch).toString();
        route.contractLoop = true;
        route.contractId = state.contractId;
        route.contractCount = state.count;
        route.contractComplete = state.complete;
        route.stops = new ArrayList<>();
        // Below 45 the route carries only the message and no stops, and the result has no tasks.
        if (level < 45) {
            route.sessionMessage = "45 Farming required for contracts";
            return result;
        }

        // allowed holds the produce of the reached tier plus every lower tier.
        Set<String> allowed = new HashSet<>(RULES.contractTiers.get("EASY"));
        if (level >= 65) allowed.addAll(RULES.contractTiers.get("MEDIUM"));
        if (level >= 85) allowed.addAll(RULES.contractTiers.get("HARD"));
        String preservedTarget = null;
        NativeRules.Crop target = RULES.contractCrops.get(state.produce);
        // A completed contract or a missing contract id sends the player to Jane, and in that case
        // the assigned crop gets no task.
        if (state.complete > 0 || state.contractId == 0) {
            Task jane = new Task();
            jane.target = new RoutePlan.Patch();
            jane.target.key = "contract.jane";
            jane.target.region = 4922;
            jane.target.type = "CONTRACT_NPC";
            jane.target.crop = "Guildmaster Jane";
            jane.target.x = 1248;
            jane.target.y = 3725;
            jane.target.contractId = state.contractId;
            jane.target.contractCount = state.count;
            jane.target.contractComplete = state.complete;
            jane.target.farmingLevelRequired = result.targetLevel;
            jane.label = "Guildmaster Jane";
            jane.detail = "Claim any reward, then request a " + result.tier.toLowerCase(Locale.ROOT) + " contract.";
            boost(jane, state, stock);
            finish(jane, stock);
            result.tasks.add(jane);
        } else if (target != null) {
            // Picks the patch of the assigned crop's type with the lowest priority value, so an
            // already maturing assigned crop beats a diseased one, which beats weeds or an empty
            // patch.
            ContractState.Patch assignedPatch = state.patches.stream().filter(patch -> target.type.equals(patch.target.type))
                .min(Comparator.comparingInt(patch -> priority(patch, state.produce, epoch))).orElse(null);
            if (assignedPatch != null) {
                // Recording this key makes the loop below skip the patch, so it never also gets a
                // preplant.
                preservedTarget = assignedPatch.target.key;
                // Wrong produce or a dead, empty or health-checked harvestable patch means plant;
                // diseased means cure; a mature crop means harvest; a growing crop that was not
                // cared for means care, while a cared-for one needs nothing (null).
                String phase = !state.produce.equals(assignedPatch.produce) ? "plant"
                    : "DISEASED".equals(assignedPatch.state) ? "cure"
                    : "DEAD".equals(assignedPatch.state) || "EMPTY".equals(assignedPatch.state)
                        || assignedPatch.healthCheck && "HARVESTABLE".equals(assignedPatch.state) ? "plant"
                    : mature(assignedPatch, epoch) ? "harvest"
                    : "GROWING".equals(assignedPatch.state) ? Boolean.FALSE.equals(assignedPatch.caredFor) ? "care" : null : "inspect";
                // An unobserved patch state overrides every other phase, including plant.
                if (assignedPatch.state == null) phase = "inspect";
                if (phase != null) result.tasks.add(task(assignedPatch, state.produce, phase, state, stock, preferences, false));
            }
        }

        // Seeds left for preplants: each contract crop's available count, minus the quantity
        // already claimed by a plant task above.
        Map<Integer,Integer> spendable = new HashMap<>();
        for (NativeRules.Crop crop : RULES.contractCrops.values()) spendable.put(crop.id, stock.available(crop.id));
        for (Task task : result.tasks) if ("plant".equals(task.target.contractPhase)) {
            NativeRules.Crop crop = RULES.contractCrops.get(task.target.expectedProduce);
            spendable.merge(crop.id, -crop.quantity, Integer::sum);
        }
        // Produce already occupying allotments, used so that two allotments are not given the same
        // crop; the loop adds each allotment choice to it.
        Set<String> allotments = state.patches.stream().filter(patch -> "ALLOTMENT".equals(patch.target.type)
            && Set.of("GROWING", "HARVESTABLE", "DISEASED").contains(Objects.toString(patch.state, "")))
            .map(patch -> patch.produce).collect(Collectors.toSet());
        for (ContractState.Patch patch : state.patches) {
            String type = patch.target.type;
            String produce = patch.produce;
            // Skips patches the level cannot use, the assigned patch, and, once a contract is
            // complete, patches already holding the contract produce.
            if (level < gate(type) || Objects.equals(preservedTarget, patch.target.key)
                || state.complete > 0 && Objects.equals(state.produce, produce)) continue;
            NativeRules.Crop crop = RULES.contractCrops.get(produce);
            boolean currentAllowed = crop != null && allowed.contains(produce) && RULES.levels.get(produce) <= level;
            boolean preserve = Set.of("GROWING", "HARVESTABLE", "DISEASED").contains(Objects.toString(patch.state, ""));
            // A harvestable crop whose health was checked is treated as replaceable rather than
            // kept.
            boolean harvest = patch.healthCheck && "HARVESTABLE".equals(patch.state);
            // At level 85 and above, a mature contract crop outside the HARD list is replaced with
            // a HARD one.
            boolean upgrade = level >= 85 && crop != null && !RULES.contractTiers.get("HARD").contains(produce) && mature(patch, epoch);
            // A usable crop is kept and only ever gets a cure or a care task; a mature or already
            // cared-for crop gets no task at all.
            if (currentAllowed && preserve && !harvest && !upgrade) {
                if ("DISEASED".equals(patch.state)) result.tasks.add(task(patch, produce, "cure", state, stock, preferences, false));
                else if ("GROWING".equals(patch.state) && !mature(patch, epoch) && Boolean.FALSE.equals(patch.caredFor))
                    result.tasks.add(task(patch, produce, "care", state, stock, preferences, false));
                continue;
            }

            List<String> candidates = new ArrayList<>(PREFERENCES.getOrDefault(type, List.of()));
            int snapshot = level;
            if (level < 85 && type.equals("HERB")) candidates = List.of("IRIT","AVANTOE","KWUARM","CADANTINE","LANTADYME");
            if (level < 85 && type.equals("BUSH")) candidates = List.of("JANGERBERRIES","WHITEBERRIES","POISON_IVY","DWELLBERRIES");
            if (level < 85 && type.equals("CACTUS")) candidates = List.of("CACTUS","POTATO_CACTUS");
            // Keeps candidates in the reached tiers and within level, only HARD produce at 85 and
            // above, and for allotments nothing another allotment already holds.
            List<String> eligible = candidates.stream()
                .filter(value -> allowed.contains(value) && RULES.levels.get(value) <= snapshot
                    && (snapshot >= 85 ? RULES.contractTiers.get("HARD").contains(value) : true)
                    && (!type.equals("ALLOTMENT") || !allotments.contains(value)))
                .collect(Collectors.toList());
            if (eligible.isEmpty()) continue;
            // Takes the first eligible produce with enough spendable seeds, else the first
            // eligible one, which then records a shortage; e.g. eligible SNAPE_GRASS and
            // WATERMELON with only watermelon seeds in stock gives WATERMELON.
            String expected = eligible.stream().filter(value -> {
                NativeRules.Crop requirement = RULES.contractCrops.get(value);
                return spendable.getOrDefault(requirement.id, 0) >= requirement.quantity;
            }).findFirst().orElse(eligible.get(0));

            boolean fixable = "WEEDS".equals(produce) || Set.of("EMPTY", "DEAD").contains(Objects.toString(patch.state, ""));
            // An occupied patch is left alone unless it is weeds, empty, dead, health-checked
            // harvestable or an upgrade; an unknown state always gets an inspect task.
            if (!fixable && !harvest && !upgrade && patch.state != null) continue;
            Task task = task(patch, expected, patch.state == null ? "inspect" : "preplant",
                state, stock, preferences, upgrade);
            NativeRules.Crop requirement = RULES.contractCrops.get(expected);
            // Inspect tasks neither reserve seeds nor report a shortage; other tasks either
            // reserve the seeds or record them as missing, unless finish already did because the
            // stock itself falls short.
            if (spendable.getOrDefault(requirement.id, 0) < requirement.quantity && !"inspect".equals(task.target.contractPhase)) {
                if (stock.available(requirement.id) >= requirement.quantity) task.missing.add(requirement.quantity + " " + requirement.name);
            }
            else if (!"inspect".equals(task.target.contractPhase)) spendable.merge(requirement.id, -requirement.quantity, Integer::sum);
            result.tasks.add(task);
            if (type.equals("ALLOTMENT")) allotments.add(expected);
        }

        // Warnings cover every task, but seeds are counted only for plant and preplant tasks with
        // nothing missing.
        for (Task task : result.tasks) {
            result.warnings.addAll(task.missing.stream().map(item -> task.label + ": need " + item).collect(Collectors.toList()));
            if (task.missing.isEmpty()
                && Set.of("plant", "preplant").contains(Objects.toString(task.target.contractPhase, ""))) {
                NativeRules.Crop crop = RULES.contractCrops.get(task.target.expectedProduce);
                result.seeds.merge(crop.id, crop.quantity, Integer::sum);
            }
        }
        // Blocked keys and any shortage exclude a task; care tasks count only when waitForCompost is
        // set.
        List<Task> actionable = result.tasks.stream()
            .filter(task -> task.missing.isEmpty() && !blocked.contains(task.target.key)
                && (waitForCompost || !"care".equals(task.target.contractPhase)))
            .collect(Collectors.toList());
        if (actionable.isEmpty()) {
            route.sessionMessage = "No more actionable Guild work. Leave useful preplants unharvested and unchecked."
                + (result.warnings.isEmpty() ? "" : " Missing: " + String.join("; ", result.warnings));
            return result;
        }
        Task first = actionable.get(0);
        // Empty when the first task's needs are already carried, in which case no supply stops are
        // added.
        Map<Integer,Integer> required = withdrawals(actionable, stock);
        List<ContractSupplies.Requirement> fromVault = new ArrayList<>(), fromBank = new ArrayList<>();
        // Each shortfall is taken from the vault first and the bank for the rest, e.g. need 10,
        // carried 3, vault 4 gives a vault withdrawal of 4 (carry 7) and a bank withdrawal of 3
        // (carry 10).
        for (Map.Entry<Integer,Integer> need : required.entrySet()) {
            int carried = stock.carried.getOrDefault(need.getKey(), 0);
            int missing = need.getValue() - carried;
            if (missing <= 0) continue;
            int vault = Math.min(missing, stock.vault.getOrDefault(need.getKey(), 0));
            if (vault > 0) fromVault.add(requirement(need.getKey(), vault, carried + vault));
            if (missing > vault) fromBank.add(requirement(need.getKey(), missing - vault, need.getValue()));
        }
        // Vault comes before bank, and both come before the work stop.
        if (!fromVault.isEmpty()) route.stops.add(supplyStop(true, fromVault, first));
        if (!fromBank.isEmpty()) route.stops.add(supplyStop(false, fromBank, first));
        route.stops.add(stop(first.label, first.detail, first.target));
        route.sessionMessage = result.tier.toLowerCase(Locale.ROOT) + " contracts; follow the next Guild step";
        return result;
    }

    /**
     * Minimum Farming level at which contract work on a patch type is planned.
     */
    private static int gate(String type) {
        return Set.of("FRUIT_TREE", "CELASTRUS", "REDWOOD").contains(type) ? 85
            : Set.of("TREE", "HERB").contains(type) ? 65 : 45;
    }

    /**
     * An explicit mature flag wins; readyAt is used only when that flag is null, and 0 there
     * counts as not ready.
     */
    private static boolean mature(ContractState.Patch patch, long epoch) {
        return Boolean.TRUE.equals(patch.mature) || "HARVESTABLE".equals(patch.state)
            || patch.mature == null && patch.readyAt > 0 && patch.readyAt <= epoch;
    }

    /**
     * Lower is preferred: 0 for a mature assigned crop, 1 for a growing one, 2 for a diseased or
     * dead one, 3 for weeds or empty, 4 otherwise, including a health-checked harvestable assigned
     * crop.
     */
    private static int priority(ContractState.Patch patch, String produce, long epoch) {
        if (produce.equals(patch.produce)) {
            if ((!patch.healthCheck || !"HARVESTABLE".equals(patch.state))
                && Set.of("GROWING", "HARVESTABLE").contains(Objects.toString(patch.state, "")))
                return mature(patch, epoch) ? 0 : 1;
            if (Set.of("DISEASED", "DEAD").contains(Objects.toString(patch.state, ""))) return 2;
        }
        return "WEEDS".equals(patch.produce) || "EMPTY".equals(patch.state) ? 3 : 4;
    }

    private static Task task(ContractState.Patch patch, String produce, String phase, ContractState state,
                             NativeStock stock, NativePreferences preferences, boolean upgrade) {
        NativeRules.Crop crop = RULES.contractCrops.get(produce);
        Task task = new Task();
        // The JSON round trip gives the task its own copy of the patch, so the edits below leave
        // the state's patch unchanged.
        task.target = new Gson().fromJson(new Gson().toJson(patch.target), RoutePlan.Patch.class);
        task.target.expectedProduce = produce;
        task.target.crop = crop.crop;
        task.target.contractPhase = phase;
        task.target.upgradePreplant = upgrade;
        task.target.contractId = state.contractId;
        task.target.contractCount = state.count;
        // Planting raises the requirement from the patch gate to the crop's own level; other
        // phases use the gate alone.
        task.target.farmingLevelRequired = Math.max(gate(task.target.type),
            Set.of("plant", "preplant").contains(phase) ? RULES.levels.get(produce) : 0);
        // Marks a crop that must be cleared first, ignoring weeds, ANYHERB and the produce being
        // planted.
        if (patch.produce != null && !Set.of("WEEDS","ANYHERB",produce).contains(patch.produce))
            task.target.replaceProduce = patch.produce;
        task.label = task.target.type.replace('_',' ') + " \u2014 " + crop.crop;
        task.detail = phase.equals("preplant") ? "Plant " + crop.crop + "; leave it unharvested and health unchecked."
            : phase.equals("harvest") ? "Harvest/check health, then return to Jane."
            : phase.equals("cure") ? "Cure the crop and retain it."
            : phase.equals("care") ? "Compost the existing crop."
            : phase.equals("inspect") ? "Inspect the patch before changing it."
            : "Plant the assigned " + crop.crop + ".";
        // Every phase except inspect needs a spade.
        if (!phase.equals("inspect")) task.needs.put(952, 1);
        if (Set.of("plant", "preplant").contains(phase)) {
            task.needs.put(crop.id, crop.quantity);
            // Weeds need a rake; a dibber is needed unless planting bare-handed or the patch is a
            // tree type; replacing a health-checked tree or fruit tree also needs 200 coins.
            if ("WEEDS".equals(patch.produce)) task.needs.put(5341, 1);
            if (!state.bareHandedPlanting && !Set.of("TREE","FRUIT_TREE","CELASTRUS","REDWOOD").contains(task.target.type))
                task.needs.put(5343, 1);
            if (patch.healthCheck && "HARVESTABLE".equals(patch.state)
                && Set.of("TREE", "FRUIT_TREE").contains(task.target.type))
                task.needs.put(995, 200);
        }
        if (Set.of("plant", "preplant", "care").contains(phase))
            task.needs.put(stock.accessible(22997) > 0 ? 22997 : stock.accessible(21483) > 0 ? 21483 : 6034, 1);
        // Woody patch types are cured with magic secateurs when accessible, otherwise plain
        // secateurs; all other types need plant cure.
        if (phase.equals("cure")) task.needs.put(Set.of("TREE","FRUIT_TREE","BUSH","CACTUS","CELASTRUS","REDWOOD").contains(task.target.type)
            ? stock.accessible(7409) > 0 ? 7409 : 5329 : 6036, 1);
        // boost runs before finish so that pie needs are checked against stock too.
        boost(task, state, stock); finish(task, stock);
        return task;
    }

    /**
     * Does nothing when the base level already meets the requirement. Counts a pie as two halves
     * toward four halves: 1 pie and 5 halves accessible gives 1 pie plus 2 halves.
     */
    private static void boost(Task task, ContractState state, NativeStock stock) {
        if (task.target.farmingLevelRequired <= state.farmingBaseLevel) return;
        task.detail += " Eat a garden pie bite if Farming is below " + task.target.farmingLevelRequired + ".";
        int pies = Math.min(2, stock.accessible(7178)), halves = Math.min(4 - pies * 2, stock.accessible(7180));
        if (pies > 0) task.needs.put(7178, pies);
        if (halves > 0) task.needs.put(7180, halves);
        // With no pies at all and the boosted level still too low, asking for one pie makes finish
        // report it as missing.
        if (pies + halves == 0 && state.farmingBoostedLevel < task.target.farmingLevelRequired)
            task.needs.put(7178, 1);
    }

    /**
     * Shortfalls are judged against available stock, not what is carried.
     */
    private static void finish(Task task, NativeStock stock) {
        task.needs.forEach((item, quantity) -> {
            if (stock.available(item) < quantity) task.missing.add(quantity + " " + name(item));
        });
    }

    /**
     * Nothing is withdrawn when the first task's needs are already carried; otherwise as many
     * tasks as fit are packed.
     */
    static Map<Integer,Integer> withdrawals(List<Task> tasks, NativeStock stock) {
        if (!tasks.isEmpty() && !tasks.get(0).needs.entrySet().stream()
            .allMatch(need -> stock.carried.getOrDefault(need.getKey(), 0) >= need.getValue()))
            return packing(tasks, stock);
        return Map.of();
    }

    /**
     * Greedy in task order: a task's needs join the total only if every item stays within
     * available stock, and a task that does not fit does not stop later ones. addExact throws on
     * overflow.
     */
    static Map<Integer,Integer> packing(List<Task> tasks, NativeStock stock) {
        Map<Integer,Integer> result = new LinkedHashMap<>();
        for (Task task : tasks) {
            Map<Integer,Integer> next = new LinkedHashMap<>(result);
            task.needs.forEach((item, quantity) -> next.merge(item, quantity,
                REUSABLE.contains(item) ? Math::max : Math::addExact));
            if (next.entrySet().stream().allMatch(need -> stock.available(need.getKey()) >= need.getValue()))
                result = next;
        }
        return result;
    }

    /**
     * Contract crop names take precedence over the fixed table; unknown ids become "Item" plus the
     * id.
     */
    private static String name(int item) {
        return RULES.contractCrops.values().stream().filter(crop -> crop.id == item).map(crop -> crop.name)
            .findFirst().orElseGet(() -> switch (item) {
                case 952 -> "Spade"; case 5341 -> "Rake"; case 5343 -> "Seed dibber";
                case 5329 -> "Secateurs"; case 7409 -> "Magic secateurs"; case 22997 -> "Bottomless compost bucket (filled)";
                case 21483 -> "Ultracompost"; case 6034 -> "Supercompost"; case 6036 -> "Plant cure";
                case 7178 -> "Garden pie"; case 7180 -> "Half a garden pie"; case 995 -> "Coins";
                default -> "Item " + item;
            });
    }

    /**
     * carriedQuantity is the amount expected to be carried after this withdrawal.
     */
    private static ContractSupplies.Requirement requirement(int itemId, int quantity, int carriedQuantity) {
        var value = new ContractSupplies.Requirement();
        value.id = itemId;
        value.name = name(itemId);
        value.quantity = quantity;
        value.carriedQuantity = carriedQuantity;
        return value;
    }

    /**
     * workKey ties the supply stop to the task it stocks.
     */
    private static RoutePlan.Stop supplyStop(boolean vault, List<ContractSupplies.Requirement> items, Task work) {
        RoutePlan.Patch source = new RoutePlan.Patch();
        source.key = vault ? "contract.vault" : "contract.bank";
        source.region = 4922;
        source.type = "CONTRACT_SUPPLIES";
        source.crop = vault ? "Seed vault" : "Farming Guild bank";
        source.x = vault ? 1244 : 1253; source.y = vault ? 3739 : 3741;
        source.objectId = vault ? 26206 : 26711; source.workKey = work.target.key; source.requirements = items;
        return stop(source.crop, "Withdraw " + items.stream().map(item -> item.quantity + " " + item.name)
            .collect(Collectors.joining(", ")) + " for upcoming Guild work.", source);
    }

    static RoutePlan.Stop stop(String location, String travel, RoutePlan.Patch patch) {
        RoutePlan.Stop stop = new RoutePlan.Stop();
        stop.location = location;
        stop.travel = travel;
        stop.patches = List.of(patch);
        return stop;
    }
}
