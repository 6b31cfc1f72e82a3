/*
 * Builds a one-time snapshot of the contract assignment and the contract patches in region 4922.
 * It combines varbits, carried items, the Time Tracking plugin's predictions and, when the player
 * stands close enough, a direct decode of each patch varbit. read fills the top-level fields
 * first. It then walks the patches, seeding each RoutePlan.Patch from ANCHORS and layering
 * prediction, native decode and stored compost in that order, so the decode overwrites predicted
 * produce, state and readyAt. jane and janeObservation recognise the contract-NPC route step and
 * use fresh varbits to decide whether the assignment has moved on.
 */
package brivevio;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.InventoryID;
import net.runelite.api.Skill;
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

final class ContractState
{
	int schema = 1, contractId, count, complete;
	String account = "ExamplePlayer", produce, crop, type;
	long generatedAt;
	boolean known, boostGuidance = true;
	int farmingBaseLevel, farmingBoostedLevel;
	boolean bareHandedPlanting, carriedKnown, inGuild;
	Map<Integer, Integer> carried = new HashMap<>();
	List<Patch> patches = new ArrayList<>();

	static final class Patch
	{
		RoutePlan.Patch target;
		String produce, state;
		long readyAt;
		boolean healthCheck;
		/**
		 * Null means unknown: caredFor stays null when no compost state is stored, and mature is
		 * set only when the native decode ran.
		 */
		Boolean caredFor, mature;
	}

	/**
	 * Maps each supported patch varbit to the x,y tile used as its route target; a patch whose
	 * varbit is absent here is not reported at all.
	 */
	static final Map<Integer, int[]> ANCHORS = Map.ofEntries(
		Map.entry(4772, new int[]{1260, 3733}), Map.entry(4773, new int[]{1268, 3734}),
		Map.entry(4774, new int[]{1268, 3725}), Map.entry(4775, new int[]{1238, 3726}),
		Map.entry(7904, new int[]{1264, 3747}), Map.entry(7905, new int[]{1231, 3735}),
		Map.entry(7906, new int[]{1260, 3725}), Map.entry(7907, new int[]{1228, 3754}),
		Map.entry(7909, new int[]{1242, 3758}), Map.entry(7910, new int[]{1243, 3749}));

	/**
	 * Returns null for zero or negative values, otherwise the first Produce whose contract varbit
	 * value matches, or null when none does.
	 */
	static Produce assigned(int varbit)
	{
		return varbit <= 0 ? null : Arrays.stream(Produce.values())
			.filter(candidate -> candidate.getContractVarbitValue() == varbit)
			.findFirst().orElse(null);
	}

	static ContractState read(Client client, PluginManager plugins)
	{
		ContractState state = new ContractState();
		if (client.getLocalPlayer() != null)
		{
			state.account = client.getLocalPlayer().getName();
		}
		state.generatedAt = System.currentTimeMillis() / 1000;
		state.bareHandedPlanting = NativeFarmingUnlocks.bareHandedPlanting(client);
		state.farmingBaseLevel = client.getRealSkillLevel(Skill.FARMING);
		state.farmingBoostedLevel = client.getBoostedSkillLevel(Skill.FARMING);
		state.contractId = client.getVarbitValue(7963);
		state.count = client.getVarbitValue(7964);
		state.complete = client.getVarbitValue(7961);
		state.inGuild = !client.isInInstancedRegion() && client.getLocalPlayer() != null
			&& client.getLocalPlayer().getWorldLocation().getRegionID() == 4922;
		state.carried = ContractSupplies.carried(client);
		state.carriedKnown = client.getItemContainer(InventoryID.INVENTORY) != null;
		Produce assigned = assigned(state.contractId);
		// Known when complete is above 0, when the id is 0, or when the id maps to a Produce; an
		// unmatched nonzero id with complete 0 leaves known false.
		state.known = state.complete > 0 || state.contractId == 0 || assigned != null;
		if (assigned != null)
		{
			state.produce = assigned.name();
			state.crop = assigned.getName();
			state.type = assigned.getPatchImplementation().name();
		}
		// Throws NoSuchElementException when no active TimeTrackingPlugin is loaded; the tracker
		// and the config manager below both come from this plugin's injector.
		Plugin plugin = plugins.getPlugins().stream().filter(p -> p instanceof TimeTrackingPlugin).filter(plugins::isPluginActive).findFirst().orElseThrow();
		FarmingTracker tracker = plugin.getInjector().getInstance(FarmingTracker.class);
		CompanionPatchReader.NativeApi api = new CompanionPatchReader.NativeApi();
		try
		{
			// predictPatch is looked up reflectively, and any reflective lookup or invocation
			// failure in this block surfaces as the IllegalStateException thrown from the catch.
			Class<?> patchClass = Class.forName("net.runelite.client.plugins.timetracking.farming.FarmingPatch");
			Method predictPatch = FarmingTracker.class.getMethod("predictPatch", patchClass);
			for (FarmingRegion region : api.regions(api.world(), new WorldPoint(1248, 3725, 0)))
			{
				if (region.getRegionID() != 4922)
				{
					continue;
				}
				for (FarmingPatch patch : region.getPatches())
				{
					PatchImplementation implementation = (PatchImplementation) api.call(api.implementation, patch);
					int varbit = (int) api.call(api.varbit, patch);
					if (!ANCHORS.containsKey(varbit))
					{
						continue;
					}
					Patch item = new Patch();
					int[] anchor = ANCHORS.get(varbit);
					RoutePlan.Patch target = new RoutePlan.Patch();
					item.target = target;
					// The region.varbit key, e.g. 4922.7905, is reused below to find the stored
					// compost state for this patch.
					target.key = "4922." + varbit;
					target.region = 4922;
					target.varbit = varbit;
					target.x = anchor[0];
					target.y = anchor[1];
					target.type = implementation.name();
					target.crop = implementation.name();
					// Only patches of the assigned produce's implementation get its crop name and
					// expectedProduce; the others keep the implementation name as crop.
					if (assigned != null && implementation == assigned.getPatchImplementation())
					{
						target.crop = assigned.getName();
						target.expectedProduce = assigned.name();
					}
					item.healthCheck = implementation.isHealthCheckRequired();
					// The prediction's getters are reached through getDeclaredMethod plus
					// setAccessible; readyAt keeps only estimates strictly between 0 and
					// Long.MAX_VALUE, otherwise 0.
					Object data = predictPatch.invoke(tracker, patch);
					if (data != null)
					{
						Class<?> predictionClass = data.getClass();
						Method getProduce = predictionClass.getDeclaredMethod("getProduce");
						Method getCropState = predictionClass.getDeclaredMethod("getCropState");
						Method getDoneEstimate = predictionClass.getDeclaredMethod("getDoneEstimate");
						getProduce.setAccessible(true);
						getCropState.setAccessible(true);
						getDoneEstimate.setAccessible(true);
						Produce predictedProduce = (Produce) getProduce.invoke(data);
						item.produce = predictedProduce == null ? null : predictedProduce.name();
						item.state = getCropState.invoke(data).toString();
						long done = (long) getDoneEstimate.invoke(data);
						item.readyAt = done > 0 && done < Long.MAX_VALUE ? done : 0;
					}
					// Only trust the native decoder when the player is in the guild near the patch.
					if (!client.isInInstancedRegion() && client.getLocalPlayer() != null && client.getLocalPlayer().getWorldLocation().getRegionID() == 4922
						&& client.getLocalPlayer().getWorldLocation().distanceTo(target.point()) <= 25)
					{
						Object live = api.call(api.decode, implementation, client.getVarbitValue(varbit));
						if (live != null)
						{
							Produce produce = (Produce) api.call(api.produce, live);
							item.produce = produce.name();
							item.state = api.call(api.state, live).toString();
							// && binds tighter than ||, so a non-weed patch is mature when
							// HARVESTABLE, or when GROWING at stage getStages() - 1 or later; with
							// 5 stages, stage 4 counts.
							item.mature = produce != Produce.WEEDS && (item.state.equals("HARVESTABLE") || item.state.equals("GROWING")
								&& (int) api.call(api.stage, live) >= produce.getStages() - 1);
							// A patch that is weeds, not growing, or already at its last stage has
							// no pending ready time.
							if (produce == Produce.WEEDS || !item.state.equals("GROWING") || (int) api.call(api.stage, live) >= produce.getStages() - 1)
							{
								item.readyAt = 0;
							}
						}
					}
					// Supercompost or ultracompost stored under key.compost in the timetracking
					// profile config sets caredFor true; any other stored value sets it false.
					CompostState stored = plugin.getInjector().getInstance(ConfigManager.class)
						.getRSProfileConfiguration("timetracking", target.key + ".compost", CompostState.class);
					if (stored != null)
					{
						item.caredFor = stored == CompostState.SUPERCOMPOST || stored == CompostState.ULTRACOMPOST;
					}
					state.patches.add(item);
				}
			}
		}
		catch (ReflectiveOperationException exception)
		{
			throw new IllegalStateException("Contract predictor unavailable", exception);
		}
		return state;
	}

	/**
	 * Matches only the exact contract-NPC step: its type and key, tile 1248,3725 on plane 0, and
	 * region 4922.
	 */
	static boolean jane(RoutePlan.Patch patch)
	{
		return patch != null && "CONTRACT_NPC".equals(patch.type)
			&& "contract.jane".equals(patch.key) && patch.x == 1248 && patch.y == 3725
			&& patch.plane == 0 && patch.region == 4922;
	}

	static RunProgress.Observation janeObservation(Client client, RoutePlan.Patch patch)
	{
		int id = client.getVarbitValue(7963);
		int complete = client.getVarbitValue(7961);
		int count = client.getVarbitValue(7964);
		// Done only when complete reads 0 and either the plan recorded a completion, the live
		// count rose, or the id changed; plan count 3 with live count 4 and complete 0 gives done.
		boolean done = complete == 0 && (patch.contractComplete > 0 || count > patch.contractCount || id != patch.contractId);
		return new RunProgress.Observation(done, true, done ? "Contract updated" : "Talk to Guildmaster Jane",
			PatchAction.TALK_JANE, -1, "");
	}
}
