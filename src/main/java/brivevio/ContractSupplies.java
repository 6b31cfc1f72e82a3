/*
 * Validates contract supply route steps, totals what the player carries, and turns any shortfall
 * against a step's requirements into a progress observation.
 */
package brivevio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.runelite.api.Client;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;

final class ContractSupplies
{
	/**
	 * carriedQuantity is the amount that must be on hand, and valid requires it to be at least
	 * quantity.
	 */
	static final class Requirement
	{
		int id, quantity, carriedQuantity;
		String name;
	}

	/**
	 * Accepts only a bank or vault step with exactly matching key, tile and object id, a workKey
	 * of 4922.<digits> or contract.jane, and 1 to 28 requirements with positive unique ids, names
	 * up to 100 characters and carriedQuantity between quantity and 10000.
	 */
	static boolean valid(RoutePlan.Patch patch)
	{
		if (patch == null || !"CONTRACT_SUPPLIES".equals(patch.type)
			|| patch.region != 4922 || patch.plane != 0)
		{
			return false;
		}
		boolean bank = "contract.bank".equals(patch.key) && patch.x == 1253 && patch.y == 3741 && patch.objectId == 26711;
		boolean vault = "contract.vault".equals(patch.key) && patch.x == 1244 && patch.y == 3739 && patch.objectId == 26206;
		if (!(bank || vault) || patch.workKey == null || !(patch.workKey.matches("4922\\.\\d+")
			|| patch.workKey.equals("contract.jane"))
			|| patch.requirements == null || patch.requirements.isEmpty()
			|| patch.requirements.size() > 28)
		{
			return false;
		}
		Set<Integer> ids = new HashSet<>();
		for (Requirement requirement : patch.requirements)
		{
			if (requirement == null || requirement.id <= 0 || requirement.quantity <= 0
				|| requirement.carriedQuantity < requirement.quantity
				|| requirement.carriedQuantity > 10000
				|| requirement.name == null || requirement.name.length() > 100
				|| !ids.add(requirement.id))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums quantities per item id across inventory and equipment, skipping empty slots, noted
	 * items and bank placeholders; absent containers are skipped, so the map can be empty.
	 */
	static Map<Integer, Integer> carried(Client client)
	{
		Map<Integer, Integer> items = new HashMap<>();
		for (InventoryID inventory : List.of(InventoryID.INVENTORY, InventoryID.EQUIPMENT))
		{
			ItemContainer container = client.getItemContainer(inventory);
			if (container == null)
			{
				continue;
			}
			for (Item item : container.getItems())
			{
				if (item == null || item.getId() <= 0 || item.getQuantity() <= 0)
				{
					continue;
				}
				ItemComposition definition = client.getItemDefinition(item.getId());
				if (definition == null || definition.getNote() != -1 || definition.getPlaceholderTemplateId() != -1)
				{
					continue;
				}
				items.merge(item.getId(), item.getQuantity(), Integer::sum);
			}
		}
		return items;
	}

	static RunProgress.Observation observe(RoutePlan.Patch patch, Map<Integer, Integer> carried)
	{
		// Each shortfall is carriedQuantity minus what is held; needing 10 while carrying 4 adds
		// "6" and the item name to the Withdraw message.
		boolean complete = patch.requirements.stream().allMatch(requirement ->
			carried.getOrDefault(requirement.id, 0) >= requirement.carriedQuantity);
		String missing = patch.requirements.stream().filter(requirement ->
			carried.getOrDefault(requirement.id, 0) < requirement.carriedQuantity)
			.map(requirement -> requirement.carriedQuantity - carried.getOrDefault(requirement.id, 0) + " " + requirement.name)
			.collect(Collectors.joining(", "));
		return new RunProgress.Observation(complete, true, complete ? "Supplies carried" : "Withdraw " + missing,
			complete ? PatchAction.DONE : PatchAction.WITHDRAW, -1, "");
	}
}
