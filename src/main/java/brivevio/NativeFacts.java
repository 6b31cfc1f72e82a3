/*
 * Collects a snapshot of the player and saved state that the planner needs: name, current epoch
 * seconds, real skill levels, finished quests by enum name, patch states for every rule patch,
 * saved birdhouse timer strings, and an item-name lookup. read dereferences the local player, so
 * it expects one to exist. pouch separately turns six pairs of slot varbits into totals per item
 * type, and returns nothing unless one of four holder items is accessible.
 */
package brivevio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.runelite.api.EnumComposition;
import net.runelite.api.ItemComposition;
import net.runelite.api.Quest;
import net.runelite.api.QuestState;
import net.runelite.api.Skill;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.PluginManager;

final class NativeFacts
{
	static NativeFarmPlanner.Facts read(
		net.runelite.api.Client client, ConfigManager config, PluginManager plugins,
		IntFunction<ItemComposition> items, NativeStock stock, NativePreferences prefs)
	{
		NativeFarmPlanner.Facts facts = new NativeFarmPlanner.Facts();
		facts.account = client.getLocalPlayer().getName();
		// Seconds, not milliseconds, to match the day arithmetic in the planners.
		facts.now = System.currentTimeMillis() / 1000;
		facts.stock = stock;
		facts.preferences = prefs;
		facts.farming = client.getRealSkillLevel(Skill.FARMING);
		facts.herblore = client.getRealSkillLevel(Skill.HERBLORE);
		facts.hunter = client.getRealSkillLevel(Skill.HUNTER);
		facts.crafting = client.getRealSkillLevel(Skill.CRAFTING);
		facts.magic = client.getRealSkillLevel(Skill.MAGIC);
		facts.woodcutting = client.getRealSkillLevel(Skill.WOODCUTTING);
		facts.sailing = client.getRealSkillLevel(Skill.SAILING);
		facts.bareHandedPlanting = NativeFarmingUnlocks.bareHandedPlanting(client);
		facts.morytaniaElite = client.getVarbitValue(4490) == 1;
		for (Quest quest : Quest.values())
		{
			if (quest.getState(client) == QuestState.FINISHED)
			{
				facts.quests.add(quest.name());
			}
		}
		// One target is built for each patch in the rules, and states are read for all of them in
		// a single pass.
		facts.patches = new NativePatchStates().read(client, plugins, config, NativeRules.DATA.patches.stream().map(NativePatchStates::target).collect(java.util.stream.Collectors.toList()));
		java.util.Map<Integer, String> birds = new java.util.HashMap<>();
		for (NativeRules.Bird bird : NativeRules.DATA.birdhouses)
		{
			// Only timers that have a saved profile value are kept, so a bird varp with no value
			// is absent from the map.
			String value = config.getRSProfileConfiguration("timetracking", "birdhouse." + bird.varp);
			if (value != null)
			{
				birds.put(bird.varp, value);
			}
		}
		facts.birdTimers = birds;
		// The name is looked up each time it is asked for, through the items function this lambda
		// holds.
		facts.itemName = id -> items.apply(id).getName();
		return facts;
	}

	static Map<Integer, Integer> pouch(net.runelite.api.Client client, NativeStock stock)
	{
		Map<Integer, Integer> result = new HashMap<>();
		if (!List.of(12791, 24416, 27281, 27509).stream().anyMatch(id -> stock.accessible(id) > 0))
		{
			return result;
		}
		EnumComposition rune = client.getEnum(982);
		if (rune == null)
		{
			return result;
		}
		// Each slot's first varbit is an index into enum 982, which yields the item type. Index 0,
		// or an amount of 0, means the slot is skipped.
		for (int i = 0; i < 6; i++)
		{
			int[] essence = {29, 1622, 1623, 14285, 15373, 15374};
			int[] quantity = {1624, 1625, 1626, 14286, 15375, 15376};
			int index = client.getVarbitValue(essence[i]);
			int amount = client.getVarbitValue(quantity[i]);
			int type = index > 0 ? rune.getIntValue(index) : 0;
			if (type > 0 && amount > 0)
			{
				// Slots holding the same type are summed: amounts of 100 and 50 give 150.
				result.merge(type, amount, Integer::sum);
			}
		}
		return result;
	}
}
