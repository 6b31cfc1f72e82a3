/*
 * Turns a plan event map into an Inventory Setups setup for the active RuneScape profile. apply
 * validates the event and finds the setup by name or builds a new one. In preview it only reports
 * the slots needed. Otherwise update and merge fold supplies, running gear, ring and rune pouch
 * into a copy. The same plan is reapplied to any stored JSON copy, a bank layout is derived, and
 * both are written as a fingerprinted patch through InventorySetupLocalSync, with earlier values
 * restored if a write throws. Results and errors go back through the same event map.
 */
package renroro;

import renroro.serialization.InventorySetupPortable;
import renroro.serialization.InventorySetupSerializable;

import com.google.common.annotations.VisibleForTesting;
import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.runelite.api.EquipmentInventorySlot;
import net.runelite.api.GameState;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.banktags.tabs.Layout;

/** Applies a farm-run loadout plan to a local Inventory Setups setup and its bank layout. */
final class InventorySetupNativePlan
{
	/**
	 * Config group for this class's per-profile keys (remembered setup name, managed id list,
	 * one-time backup) and the global setup-owner keys.
	 */
	private static final String GROUP = "farmruncompanion";
	/**
	 * Modes accepted from the event; any other value, including null, fails validation.
	 */
	private static final Set<String> MODES = Set.of("prayer", "trees", "birdhouse", "contract", "miscellania", "tears", "zaff", "hespori");

	/**
	 * Never throws a RuntimeException to the caller: every one is caught and reported through the
	 * event map. handled is set first, so the event counts as consumed even when a later step
	 * fails.
	 */
	static void apply(RenroRoPlugin plugin, Map<String, Object> event)
	{
		event.put("handled", true);
		try
		{
			var manager = plugin.getConfigManager();
			var profile = (String) event.get("profile");
			var mode = (String) event.get("mode");
			var plannedName = (String) event.get("name");
			// Rejects the event when the client is not logged in, the profile no longer matches
			// the active RuneScape profile key, or the name is missing or over 50 characters; the
			// message ends up in the event's error entry.
			if (plugin.getClient().getGameState() != GameState.LOGGED_IN
				|| plugin.getClient().getLocalPlayer() == null
				|| profile == null
				|| !profile.equals(manager.getRSProfileKey())
				|| !MODES.contains(mode)
				|| plannedName == null
				|| plannedName.length() > 50)
			{
				throw new IllegalArgumentException("Account or plan changed");
			}
			// counts throws for a missing or malformed supplies map, so supplies is required while
			// pouch falls back to an empty map.
			var supplies = counts(event.get("supplies"));
			// Hespori ignores running gear entirely, so the saved combat loadout's armour is left
			// as it is.
			var runningGear = mode.equals("hespori") ? Map.<Integer, List<Integer>>of() : (Map<Integer, List<Integer>>) event.getOrDefault("runningGear", Map.of());
			var optionalRing = event.get("optionalRing") instanceof Integer ring ? ring : 0;
			var pouch = counts(event.getOrDefault("pouch", Map.of()));
			// Supplied ids are always managed, so merge rewrites slots holding them even if
			// managedIds leaves them out.
			var managed = new HashSet<Integer>((Collection<Integer>) event.get("managedIds"));
			managed.addAll(supplies.keySet());
			// The setup name is remembered per mode. Other accounts get their player
			// name appended, and a name owned by another profile gets a profile hash.
			var nameKey = "nativeSetupName_" + mode;
			var setupName = manager.getRSProfileConfiguration(GROUP, nameKey);
			var localPlayer = plugin.getClient().getLocalPlayer().getName();
			if (setupName == null)
			{
				// With player name P and planned name N, a non-matching account gets "N — P"; if a
				// different profile already owns that name's key, a base-36 form of the profile
				// key's hash is appended in brackets.
				setupName = MainAccountIdentity.matches(localPlayer) ? plannedName : plannedName + " — " + localPlayer;
				var owner = manager.getConfiguration(GROUP, "setupOwner_" + InventorySetupLocalSync.setupKey(setupName));
				if (owner != null && !owner.equals(profile))
					setupName += " [" + Integer.toUnsignedString(profile.hashCode(), 36) + "]";
			}
			var selectedName = setupName;
			// Matching is by exact name and the first match wins; null means a new setup will be
			// built.
			var selected = plugin.getRenroRo().stream().filter(s -> s.getName().equals(selectedName)).findFirst().orElse(null);
			if (selected == null && mode.equals("hespori"))
			{
				throw new IllegalStateException("Save a combat loadout named " + setupName + " in Inventory Setups first; Hespori keeps your chosen combat gear and food");
			}
			// With existingOnly outside preview, a missing setup is not created; the call succeeds
			// and only reports the name it would have used.
			if (selected == null && Boolean.TRUE.equals(event.get("existingOnly")) && !Boolean.TRUE.equals(event.get("preview")))
			{
				event.put("success", true);
				event.put("setup", setupName);
				return;
			}
			// Items managed by earlier plans for this mode stay managed.
			var cropIds = (Set<Integer>) event.get("farmCropIds");
			var priorManaged = manager.getRSProfileConfiguration(GROUP, "nativeManaged_" + mode);
			// The stored list is comma separated; blank pieces are skipped, and a non-numeric
			// piece throws NumberFormatException, which is reported as a failure.
			if (priorManaged != null) for (var id : priorManaged.split(",")) if (!id.isBlank()) managed.add(Integer.parseInt(id));
			// A new setup starts with 28 empty inventory and 14 empty equipment slots. An existing
			// one is deep-copied, so the live setup is not changed until all config writes
			// succeed.
			var planned = selected == null
				? new InventorySetup(empty(28), empty(14), null, null, null, new LinkedHashMap<>(), setupName, "", Color.YELLOW, true, null, true, true, 4, false, -1, "")
				: copy(selected);
			// Only these modes equip the supplied travel weapon.
			var travelId = event.get("travelWeapon") instanceof Integer id ? id : 0;
			// The weapon is equipped only when it is also among the supplies, so merge counts the
			// worn weapon against that planned amount.
			if (travelId > 0 && Set.of("trees", "prayer", "birdhouse", "contract").contains(mode) && supplies.containsKey(travelId))
			{
				planned.getEquipment().set(EquipmentInventorySlot.WEAPON.getSlotIdx(), item(plugin, travelId, 1));
			}
			// Preview repeats update's gear and ring steps on the copy but does not merge the
			// inventory, write config or touch the live setup.
			if (Boolean.TRUE.equals(event.get("preview")))
			{
				applyRunningGear(planned, supplies, runningGear, plugin);
				if (optionalRing > 0 && planned.getEquipment().get(EquipmentInventorySlot.RING.getSlotIdx()).getId() <= 0)
					planned.getEquipment().set(EquipmentInventorySlot.RING.getSlotIdx(), item(plugin, optionalRing, 1));
				// Return the exact local preview.
				event.put("slots", requiredSlots(planned, supplies, managed, plugin));
				event.put("setup", setupName);
				event.put("success", true);
				return;
			}
			update(planned, supplies, managed, pouch, optionalRing, runningGear, plugin);
			// Crop ids come only with farm plans; when present, the merged inventory is reordered.
			if (cropIds != null) arrangeFarmInventory(planned, cropIds);
			// Snapshot of every renroro and banktags key with its current value. It feeds
			// the fingerprint, the patch and the rollback on failure.
			var config = new LinkedHashMap<String, String>();
			for (var prefix : List.of("renroro.", "banktags."))
				for (var key : manager.getConfigurationKeys(prefix))
				{
					var separator = key.indexOf('.');
					// Keys are split at the first dot into group and key, the same split that
					// write uses later.
					config.put(key, manager.getConfiguration(key.substring(0, separator), key.substring(separator + 1)));
				}
			// If this setup is already stored, update the stored copy.
			var existingRaw = config.get(InventorySetupLocalSync.setupKey(setupName));
			// With a stored copy, the plan is reapplied to that copy rather than to the in-memory
			// setup, so changes saved only in config are kept. Otherwise next is a copy of
			// planned, which already holds the merged result.
			var next = existingRaw == null ? copy(planned) : InventorySetupSerializable.convertToInventorySetup(InventorySetupLocalSync.STORAGE_GSON.fromJson(existingRaw, InventorySetupSerializable.class));
			if (travelId > 0 && Set.of("trees", "prayer", "birdhouse", "contract").contains(mode) && supplies.containsKey(travelId))
			{
				next.getEquipment().set(EquipmentInventorySlot.WEAPON.getSlotIdx(), item(plugin, travelId, 1));
			}
			// A copy of planned is already updated, so only the stored copy needs update here.
			if (existingRaw != null)
				update(next, supplies, managed, pouch, optionalRing, runningGear, plugin);
			if (cropIds != null) arrangeFarmInventory(next, cropIds);
			var layoutKey = InventorySetupLayoutUtilities.getTagNameForLayout(setupName);
			var loadedLayout = plugin.getLayoutManager().loadLayout(layoutKey);
			Layout layout;
			// A saved layout is adapted only for non-farm plans; farm plans and setups without a
			// layout get a fresh preset layout built from next.
			if (loadedLayout != null && cropIds == null)
			{
				// Start from the saved layout and apply the slot changes made by this plan.
				layout = new Layout(loadedLayout);
				// Every slot whose item id differs between the live setup and the plan becomes a
				// change passed to LiveChargeVariants.layout together with the saved positions.
				var changes = new ArrayList<LiveChargeVariants.Change>();
				if (selected != null)
				{
					for (var slot = 0; slot < 28; slot++)
					{
						var old = selected.getInventory().get(slot);
						var current = planned.getInventory().get(slot);
						if (old.getId() != current.getId()) changes.add(new LiveChargeVariants.Change(false, slot, old, new LiveChargeVariants.Variant(current.getId(), current.getName(), "native-plan", 1, false)));
					}
				}
				if (selected != null)
				{
					for (var slot = 0; slot < 14; slot++)
					{
						var old = selected.getEquipment().get(slot);
						var current = planned.getEquipment().get(slot);
						if (old.getId() != current.getId()) changes.add(new LiveChargeVariants.Change(true, slot, old, new LiveChargeVariants.Variant(current.getId(), current.getName(), "native-gear", 1, false)));
					}
				}
				var cleaned = LiveChargeVariants.layout(loadedLayout.getLayout(), changes);
				// Ids the layout may keep: each item in the final setup plus every variation of
				// its mapped id.
				var planItems = new HashSet<Integer>();
				InventorySetup.getSetupItems(next).forEach(item -> {
					if (item.getId() > 0)
					{
						planItems.add(item.getId());
						planItems.addAll(RenroRoVariationMapping.getVariations(RenroRoVariationMapping.map(item.getId())));
					}
				});
				// Keep only positions holding this plan's items or their variations;
				// every other position is cleared.
				for (var index = 0; index < cleaned.length; index++)
					layout.setItemAtPos(planItems.contains(cleaned[index]) ? cleaned[index] : -1, index);
				for (var slot = 0; slot < 28; slot++)
				{
					var id = next.getInventory().get(slot).getId();
					if (id <= 0 || layout.count(id) > 0) continue;
					// Slots map onto a grid eight positions wide, four columns starting at column
					// 4: slot 0 goes to 4, slot 5 to 13, slot 27 to 55. Ids already placed
					// anywhere are skipped, and an occupied target falls back to addItem.
					var position = 4 + (slot % 4) + 8 * (slot / 4);
					if (layout.getItemAtPos(position) <= 0) layout.setItemAtPos(id, position);
					else layout.addItem(id);
				}
				for (var slot = 0; slot < 14; slot++)
				{
					var id = next.getEquipment().get(slot).getId();
					var position = InventorySetupLayoutUtilities.EQUIPMENT_POSITIONS[slot];
					if (id <= 0 || position < 0 || layout.count(id) > 0) continue;
					if (layout.getItemAtPos(position) <= 0) layout.setItemAtPos(id, position);
					else layout.addItem(id);
				}
				// Additional filtered items have no fixed position and are appended once each.
				for (var item : next.getAdditionalFilteredItems().values()) if (item.getId() > 0 && layout.count(item.getId()) == 0) layout.addItem(item.getId());
			}
			else
			{
				layout = plugin.getLayoutUtilities().getPresetLayout(next, false);
			}
			var request = new InventorySetupLocalSync.Request();
			request.id = "native-" + UUID.randomUUID();
			request.account = localPlayer;
			request.profile = manager.getProfile().getName();
			// replace when a stored copy exists, otherwise create; the request id is random for
			// each call.
			request.operation = existingRaw == null ? "create" : "replace";
			// The fingerprint is computed from the same config snapshot that buildPatch receives.
			request.expectedFingerprint = InventorySetupLocalSync.fingerprint(config, setupName);
			request.portable = new InventorySetupPortable(InventorySetupSerializable.convertFromInventorySetup(next), layout.getLayout());
			// A null value in updates is turned into an unset by write.
			var updates = InventorySetupLocalSync.buildPatch(config, request);
			// Back up the stored setup and layout once per mode before overwriting them.
			var backupKey = "nativeSetupBackup_" + mode;
			// The backup is written only while the key is empty, so the first backup for a mode is
			// never overwritten; a missing layout is stored as an empty array.
			if (manager.getRSProfileConfiguration(GROUP, backupKey) == null && existingRaw != null)
				manager.setRSProfileConfiguration(GROUP, backupKey, InventorySetupLocalSync.STORAGE_GSON.toJson(Map.of("setup", existingRaw, "layout", loadedLayout == null ? new int[0] : loadedLayout.getLayout())));
			try
			{
				for (var update : updates.entrySet()) write(manager, update.getKey(), update.getValue());
			}
			catch (RuntimeException failure)
			{
				// On a failed write every patched key is written back to its snapshot value, keys
				// absent before are unset, and the original failure is rethrown to the outer
				// catch.
				for (var key : updates.keySet()) write(manager, key, config.get(key));
				throw failure;
			}
			// The live list changes only after all writes succeeded, to what was written. An
			// existing setup is updated in place, so other holders of that object see the new items.
			if (selected == null) plugin.getRenroRo().add(planned = next);
			else
			{
				selected.updateEquipment(next.getEquipment());
				selected.updateInventory(next.getInventory());
				selected.updateRunePouch(next.getRune_pouch());
				selected.updateAdditionalItems(next.getAdditionalFilteredItems());
				planned = selected;
			}
			// The cache is rebuilt from every setup and section so it matches the changed list.
			plugin.getCache().clearAll();
			plugin.getRenroRo().forEach(plugin.getCache()::addSetup);
			plugin.getSections().forEach(plugin.getCache()::addSection);
			plugin.broadcastSetupsChanged();
			// Name, owner and managed ids are saved only on success. The managed list is stored
			// sorted and comma separated, the format parsed earlier in apply.
			manager.setRSProfileConfiguration(GROUP, nameKey, setupName);
			manager.setConfiguration(GROUP, "setupOwner_" + InventorySetupLocalSync.setupKey(setupName), profile);
			manager.setRSProfileConfiguration(GROUP, "nativeManaged_" + mode, managed.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
			plugin.showLocallySyncedSetup(planned, false);
			event.put("setup", setupName);
			event.put("success", true);
		}
		catch (RuntimeException failure)
		{
			event.put("success", false);
			event.put("error", failure.getMessage());
		}
	}

	/**
	 * Deep copy by a JSON round trip through the serializable form, so the result is built from
	 * freshly parsed data.
	 */
	private static InventorySetup copy(InventorySetup setup)
	{
		return InventorySetupSerializable.convertToInventorySetup(InventorySetupLocalSync.STORAGE_GSON.fromJson(InventorySetupLocalSync.STORAGE_GSON.toJson(InventorySetupSerializable.convertFromInventorySetup(setup)), InventorySetupSerializable.class));
	}

	/**
	 * Order matters: gear and ring are set before merge so worn items count against the supplies.
	 * Afterwards, additional filtered entries for managed ids that are no longer supplied are
	 * dropped, and an equipped optional ring is removed from them.
	 */
	private static void update(InventorySetup target, Map<Integer, Integer> supplies, Set<Integer> managed, Map<Integer, Integer> pouch, int optionalRing, Map<Integer, List<Integer>> runningGear, RenroRoPlugin plugin)
	{
		applyRunningGear(target, supplies, runningGear, plugin);
		if (optionalRing > 0 && target.getEquipment().get(EquipmentInventorySlot.RING.getSlotIdx()).getId() <= 0)
			target.getEquipment().set(EquipmentInventorySlot.RING.getSlotIdx(), item(plugin, optionalRing, 1));
		target.updateInventory(merge(target.getInventory(), target.getEquipment(), supplies, managed, plugin));
		target.getAdditionalFilteredItems().entrySet().removeIf(e -> managed.contains(e.getKey()) && !supplies.containsKey(e.getKey()));
		if (optionalRing > 0 && target.getEquipment().get(EquipmentInventorySlot.RING.getSlotIdx()).getId() == optionalRing)
			target.getAdditionalFilteredItems().remove(optionalRing);
		// Pouch entries fill the rune pouch in map order, padded with dummy items to four, and are
		// also added as additional filtered items; an empty pouch clears the rune pouch with null.
		if (!pouch.isEmpty())
		{
			var pouchSlots = new ArrayList<RenroRoItem>();
			pouch.forEach((id, amount) -> {
				pouchSlots.add(item(plugin, id, amount));
				target.getAdditionalFilteredItems().put(id, item(plugin, id, amount));
			});
			while (pouchSlots.size() < 4) pouchSlots.add(RenroRoItem.getDummyItem());
			target.updateRunePouch(pouchSlots);
		}
		else
			target.updateRunePouch(null);
	}

	// Orders the inventory as crops, compost, then everything else; the first
	// compost item goes to slot 4.
	@VisibleForTesting
	static void arrangeFarmInventory(InventorySetup setup, Set<Integer> cropIds)
	{
		var arranged = empty(28);
		var crops = new ArrayList<RenroRoItem>();
		var compost = new ArrayList<RenroRoItem>();
		var rest = new ArrayList<RenroRoItem>();
		for (var item : setup.getInventory())
		{
			if (item.getId() <= 0) continue;
			// Items in the fixed id set form the middle group.
			if (cropIds.contains(item.getId())) crops.add(item);
			else if (Set.of(22997, 22993, 21483, 6034, 6032).contains(item.getId())) compost.add(item);
			else rest.add(item);
		}
		if (!compost.isEmpty()) arranged.set(4, compost.remove(0));
		var ordered = new ArrayList<RenroRoItem>(crops);
		ordered.addAll(compost);
		ordered.addAll(rest);
		// write skips occupied slots, so packing flows around slot 4. With three crops and two
		// middle-group items, crops fill 0 to 2, the first middle item sits at 4, the second lands
		// in 3 and the rest start at 5.
		int write = 0;
		for (var item : ordered)
		{
			while (arranged.get(write).getId() > 0) write++;
			arranged.set(write++, item);
		}
		setup.updateInventory(arranged);
	}

	// Fills the running-gear slots (head, cape, body, legs, gloves, boots) from
	// the plan's first choice per slot.
	static void applyRunningGear(InventorySetup setup, Map<Integer, Integer> supplies, Map<Integer, List<Integer>> runningGear, RenroRoPlugin plugin)
	{
		for (var entry : runningGear.entrySet())
		{
			var slot = entry.getKey();
			if (!Set.of(EquipmentInventorySlot.HEAD.getSlotIdx(), EquipmentInventorySlot.CAPE.getSlotIdx(), EquipmentInventorySlot.BODY.getSlotIdx(), EquipmentInventorySlot.LEGS.getSlotIdx(), EquipmentInventorySlot.GLOVES.getSlotIdx(), EquipmentInventorySlot.BOOTS.getSlotIdx()).contains(slot)) continue;
			if (entry.getValue().isEmpty()) continue;
			var existing = setup.getEquipment().get(slot).getId();
			// Worn items that the plan supplies stay.
			if (existing > 0 && supplies.containsKey(existing)) continue;
			// Names are lowered with Locale.ROOT so the cape and boots name checks do not depend
			// on the default locale.
			var existingName = existing > 0 ? plugin.getItemManager().getItemComposition(existing).getName().toLowerCase(Locale.ROOT) : "";
			// A worn cape is only replaced when it is a graceful cape.
			if (slot == EquipmentInventorySlot.CAPE.getSlotIdx() && existing > 0 && !existingName.equals("graceful cape")) continue;
			// With listed ids [A, B]: B worn keeps B; an empty slot or an unlisted non-cape item
			// gets A.
			var chosen = entry.getValue().get(0);
			// A worn item listed for the slot is kept, except boots of lightness.
			if (entry.getValue().contains(existing) && !existingName.equals("boots of lightness")) chosen = existing;
			// A first choice of 0 or less leaves the slot unchanged.
			if (chosen > 0) setup.getEquipment().set(slot, item(plugin, chosen, 1));
		}
	}

	/**
	 * Splits a full key at the first dot into group and key. A null value unsets the key, which is
	 * how rollback removes keys that did not exist before.
	 */
	private static void write(ConfigManager manager, String fullKey, String value)
	{
		var separator = fullKey.indexOf('.');
		if (value == null) manager.unsetConfiguration(fullKey.substring(0, separator), fullKey.substring(separator + 1));
		else manager.setConfiguration(fullKey.substring(0, separator), fullKey.substring(separator + 1), value);
	}

	private static Map<Integer, Integer> counts(Object value)
	{
		// Allows at most 100 entries; a null or non-map value is rejected as well.
		if (!(value instanceof Map<?, ?> map) || map.size() > 100) throw new IllegalArgumentException("Invalid supplies");
		var sanitized = new LinkedHashMap<Integer, Integer>();
		// Every key and value must be a positive Integer, or the whole plan fails; entries keep
		// the input map's order.
		for (var entry : map.entrySet()) if (entry.getKey() instanceof Integer id && entry.getValue() instanceof Integer amount && id > 0 && amount > 0) sanitized.put(id, amount);
			else throw new IllegalArgumentException("Invalid supplies");
		return sanitized;
	}

	// Refills managed slots with the planned supplies and keeps the player's other
	// items. Leftover amounts go to freed managed slots first, then to empty slots.
	@VisibleForTesting
	static List<RenroRoItem> merge(List<RenroRoItem> current, List<RenroRoItem> equipment, Map<Integer, Integer> supplies, Set<Integer> managed, RenroRoPlugin plugin)
	{
		// Works on a copy, so the list passed in is not modified.
		var result = new ArrayList<>(current);
		var remaining = new LinkedHashMap<>(supplies);
		// Equipped items already cover part of the planned amounts.
		for (var equipped : equipment)
		{
			var id = equipped.getId();
			if (id <= 0 || !remaining.containsKey(id)) continue;
			// A worn item counts at least one, and amounts floor at zero. For example, 5 planned
			// with a worn stack of 3 leaves 2.
			var consumed = Math.max(1, equipped.getQuantity());
			remaining.computeIfPresent(id, (ignored, amount) -> Math.max(0, amount - consumed));
		}
		// Indexes of freed managed slots, reused in ascending order for leftovers.
		var empty = new ArrayDeque<Integer>();
		for (var i = 0; i < result.size(); i++)
		{
			var id = result.get(i).getId();
			if (!managed.contains(id)) continue;
			// A managed slot takes the remaining amount (all of it if stackable,
			// otherwise one); with nothing left it is emptied for reuse.
			var amount = remaining.getOrDefault(id, 0);
			if (amount > 0)
			{
				var stackable = plugin.getItemManager().getItemComposition(id).isStackable();
				// For example, three slots of a non-stackable managed item with 2 planned: the
				// first two keep one each and the third is freed. A stackable item takes
				// everything in its first slot and frees the later ones.
				var placed = stackable ? amount : 1;
				result.set(i, item(plugin, id, placed));
				remaining.put(id, amount - placed);
			}
			else
			{
				result.set(i, RenroRoItem.getDummyItem());
				empty.add(i);
			}
		}
		// Leftovers are placed in the order of supplies.
		for (var entry : remaining.entrySet())
		{
			int amount = entry.getValue();
			while (amount > 0)
			{
				var slot = empty.isEmpty() ? -1 : empty.removeFirst();
				// Once freed slots run out, the first empty slot in the list is used.
				if (slot < 0) for (var i = 0; i < result.size(); i++) if (result.get(i).getId() <= 0) { slot = i; break; }
				// Throws when no slot is free; apply reports this message as the error.
				if (slot < 0) throw new IllegalStateException("Plan exceeds 28 slots; keep fewer optional crops or free a manual slot");
				var stackable = plugin.getItemManager().getItemComposition(entry.getKey()).isStackable();
				// Non-stackable items take one slot each.
				var placed = stackable ? amount : 1;
				result.set(slot, item(plugin, entry.getKey(), placed));
				amount -= placed;
			}
		}
		return result;
	}

	// Counts the inventory slots the plan would use: carried items outside the
	// plan, plus planned supplies not covered by equipment (one slot per stack,
	// or one per non-stackable item).
	static int requiredSlots(InventorySetup setup, Map<Integer, Integer> supplies, Set<Integer> managed, RenroRoPlugin plugin)
	{
		var customOccupied = 0;
		// Items that are neither managed nor planned take one slot each, whatever their stack
		// size.
		for (var item : setup.getInventory()) if (item.getId() > 0 && !managed.contains(item.getId()) && !supplies.containsKey(item.getId())) customOccupied++;
		var remaining = new HashMap<>(supplies);
		// Equipment is subtracted as in merge. For example, 10 non-stackable planned with one worn
		// needs 9 slots, and any stackable item still needed takes 1; the total is not capped at
		// 28.
		for (var item : setup.getEquipment()) if (item.getId() > 0) remaining.computeIfPresent(item.getId(), (ignored, amount) -> Math.max(0, amount - Math.max(1, item.getQuantity())));
		var needed = customOccupied;
		for (var planned : remaining.entrySet()) if (planned.getValue() > 0)
			needed += plugin.getItemManager().getItemComposition(planned.getKey()).isStackable() ? 1 : planned.getValue();
		return needed;
	}

	private static RenroRoItem item(RenroRoPlugin plugin, int id, int quantity)
	{
		// Names the item from the client's item composition and sets stack comparison to None.
		return new RenroRoItem(id, plugin.getItemManager().getItemComposition(id).getName(), quantity, true, RenroRoStackCompareID.None);
	}

	private static List<RenroRoItem> empty(int size)
	{
		// Dummy-filled list used for blank inventories and equipment.
		var list = new ArrayList<RenroRoItem>();
		for (var i = 0; i < size; i++) list.add(RenroRoItem.getDummyItem());
		return list;
	}
}
