/*
 * The setups plug-in. On start it loads the saved setups and sections from config group renroro
 * (setupsV3_<id> in the order of setupsOrderV3_, then any others, and the sections array), has
 * their items named on the client thread, and starts the local sync, the live charges, the bank
 * export and the unrelated-item overlay. Container changes, ticks and game state changes feed
 * those parts.
 * Other plug-ins reach it through inventory-setups plug-in messages, answered in the message's
 * own map: apply-native-plan, view (opens a setup by name), get-active-setup,
 * get-carried-item-differences and get-setup-equipment.
 */
package renroro;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.inject.Provides;

import renroro.serialization.InventorySetupSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.Getter;

import net.runelite.api.Client;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.banktags.TagManager;
import net.runelite.client.plugins.banktags.tabs.LayoutManager;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
	name = "Setups",
	description = "Saved inventory and equipment setups with their bank layouts, kept up to date for farm runs"
)
public class RenroRoPlugin extends Plugin
{
	private static final String GROUP = "renroro";
	private static final String NAMESPACE = "inventory-setups";

	@Getter @Inject private Client client;
	@Getter @Inject private ClientThread clientThread;
	@Getter @Inject private ConfigManager configManager;
	@Getter @Inject private RenroRoConfig config;
	@Getter @Inject private ItemManager itemManager;
	@Getter @Inject private LayoutManager layoutManager;
	@Getter @Inject private TagManager tagManager;
	@Inject private EventBus eventBus;
	@Inject private OverlayManager overlayManager;
	@Inject private UnexpectedInventoryOverlay unexpectedOverlay;
	@Inject private Gson gson;

	@Getter private final InventorySetupLayoutUtilities layoutUtilities = new InventorySetupLayoutUtilities();
	@Getter private final RenroRoCache cache = new RenroRoCache();
	/** The live setups in their saved order. */
	@Getter private final List<InventorySetup> renroRo = new ArrayList<>();
	@Getter private final List<RenroRoSection> sections = new ArrayList<>();
	/** The opened setup, which the overlay and the differences read while drawing; null when none. */
	private volatile InventorySetup selectedSetup;

	private RenroRoAmmoHandler ammoHandler;
	private InventorySetupLocalSync localSync;
	private InventorySetupLiveCharges liveCharges;
	private InventorySetupBankExport bankExport;

	@Provides
	RenroRoConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(RenroRoConfig.class);
	}

	@Override
	protected void startUp()
	{
		loadSetups();
		ammoHandler = new RenroRoAmmoHandler(client);
		liveCharges = new InventorySetupLiveCharges(this, configManager);
		bankExport = new InventorySetupBankExport(gson);
		// The sync polls on its own thread and does nothing while the localSetupSync setting is off.
		localSync = new InventorySetupLocalSync(this, configManager, gson);
		localSync.start();
		overlayManager.add(unexpectedOverlay);
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(unexpectedOverlay);
		localSync.close();
		liveCharges.close();
		bankExport.close();
		selectedSetup = null;
		renroRo.clear();
		sections.clear();
		cache.clearAll();
	}

	private void loadSetups()
	{
		renroRo.clear();
		sections.clear();
		List<String> ids = new ArrayList<>();
		String order = configManager.getConfiguration(GROUP, "setupsOrderV3_");
		if (order != null)
		{
			for (JsonElement id : JsonParser.parseString(order).getAsJsonArray())
			{
				ids.add(id.getAsString());
			}
		}
		// Stored setups missing from the order list follow the ordered ones, in key order.
		String prefix = GROUP + ".setupsV3_";
		for (String key : configManager.getConfigurationKeys(prefix))
		{
			if (!ids.contains(key.substring(prefix.length())))
			{
				ids.add(key.substring(prefix.length()));
			}
		}
		for (String id : ids)
		{
			String json = configManager.getConfiguration(GROUP, "setupsV3_" + id);
			if (json == null)
			{
				continue;
			}
			renroRo.add(InventorySetupSerializable.convertToInventorySetup(InventorySetupLocalSync.STORAGE_GSON.fromJson(json, InventorySetupSerializable.class)));
		}
		// Names are not stored, so they come from the item definitions, which the client thread reads.
		List<InventorySetup> loaded = new ArrayList<>(renroRo);
		clientThread.invokeLater(() -> loaded.forEach(setup -> InventorySetup.getSetupItems(setup).forEach(item ->
		{
			if (item.getId() > 0)
			{
				item.setName(itemManager.getItemComposition(item.getId()).getName());
			}
		})));
		String storedSections = configManager.getConfiguration(GROUP, "sections");
		if (storedSections != null)
		{
			sections.addAll(Arrays.asList(InventorySetupLocalSync.STORAGE_GSON.fromJson(storedSections, RenroRoSection[].class)));
		}
		rebuildCache();
	}

	private void rebuildCache()
	{
		cache.clearAll();
		renroRo.forEach(cache::addSetup);
		sections.forEach(cache::addSection);
	}

	@Subscribe
	public void onPluginMessage(PluginMessage event)
	{
		if (!NAMESPACE.equals(event.getNamespace()))
		{
			return;
		}
		Map<String, Object> data = event.getData();
		switch (event.getName())
		{
			case "apply-native-plan":
				InventorySetupNativePlan.apply(this, data);
				break;
			case "view":
				// An unknown name leaves the opened setup as it is.
				InventorySetup setup = cache.getSetup((String) data.get("setup"));
				if (setup != null)
				{
					selectedSetup = setup;
				}
				break;
			case "get-active-setup":
				data.put("activeSetup", selectedSetup == null ? null : selectedSetup.getName());
				break;
			case "get-carried-item-differences":
				carriedItemDifferences(data);
				break;
			case "get-setup-equipment":
				setupEquipment(data);
				break;
		}
	}

	/**
	 * Unanswered (no handled flag) while no setup is opened, so the asker compares on its own.
	 */
	private void carriedItemDifferences(Map<String, Object> data)
	{
		InventorySetup setup = selectedSetup;
		if (setup == null)
		{
			return;
		}
		CarriedItemStatus status = CarriedItemStatus.capture(setup, carried(InventoryID.INVENTORY.getId()), carried(InventoryID.EQUIPMENT.getId()), ammoHandler);
		data.put("handled", true);
		data.put("slots", status.bankSlots());
		// Without a highlight colour the asker uses its own.
		if (setup.getHighlightColor() != null)
		{
			data.put("color", setup.getHighlightColor().getRGB());
		}
	}

	private List<RenroRoItem> carried(int containerId)
	{
		List<RenroRoItem> items = new ArrayList<>();
		ItemContainer container = client.getItemContainer(containerId);
		if (container != null)
		{
			for (Item item : container.getItems())
			{
				if (item != null)
				{
					items.add(new RenroRoItem(item.getId(), "", item.getQuantity(), false, RenroRoStackCompareID.None));
				}
			}
		}
		return items;
	}

	/**
	 * Answers only for the logged-in profile and a setup of that name: one item id per equipment
	 * slot, -1 for an empty slot.
	 */
	private void setupEquipment(Map<String, Object> data)
	{
		InventorySetup setup = cache.getSetup((String) data.get("setup"));
		if (setup == null || !Objects.equals(data.get("profile"), configManager.getRSProfileKey()))
		{
			return;
		}
		data.put("equipment", setup.getEquipment().stream().map(RenroRoItem::getId).collect(Collectors.toList()));
	}

	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged event)
	{
		liveCharges.changed(event.getContainerId());
		bankExport.capture(client, itemManager, event.getItemContainer(), event.getContainerId());
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		liveCharges.tick();
		bankExport.capturePouch(client, itemManager);
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		bankExport.invalidatePouch();
	}

	InventorySetup getSelectedSetupForOverlay()
	{
		return selectedSetup;
	}

	/**
	 * Whether any entry of the setup is the item, comparing bank ids; with allowFuzzy a fuzzy entry
	 * also takes another variation of its item, and with includeAdditional the additional items
	 * count as well.
	 */
	boolean setupContainsItem(InventorySetup setup, int itemId, boolean allowFuzzy, boolean includeAdditional)
	{
		int id = InventorySetupLocalSync.canonical(itemId);
		List<RenroRoItem> items = InventorySetup.getSetupItems(setup);
		if (!includeAdditional)
		{
			items.removeAll(setup.getAdditionalFilteredItems().values());
		}
		for (RenroRoItem item : items)
		{
			int wanted = InventorySetupLocalSync.canonical(item.getId());
			if (wanted == id || allowFuzzy && item.isFuzzy() && RenroRoVariationMapping.map(wanted) == RenroRoVariationMapping.map(id))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called after the live setups changed: the live charges look at them again on the next tick,
	 * and other plug-ins get a setups-changed message.
	 */
	void broadcastSetupsChanged()
	{
		liveCharges.setupsChanged();
		eventBus.post(new PluginMessage(NAMESPACE, "setups-changed", new HashMap<>()));
	}

	/**
	 * Called by the live charges after they changed these setups. They are not marked for another
	 * scan, since that scan made the change.
	 */
	void refreshLiveChargeSetups(Set<String> names)
	{
		rebuildCache();
		eventBus.post(new PluginMessage(NAMESPACE, "setups-changed", new HashMap<>(Map.of("setups", new ArrayList<>(names)))));
	}

	/**
	 * A synced setup becomes the opened one when asked to, or when it replaces the opened setup
	 * of the same name.
	 */
	void showLocallySyncedSetup(InventorySetup setup, boolean open)
	{
		if (open || selectedSetup != null && selectedSetup.getName().equals(setup.getName()))
		{
			selectedSetup = setup;
		}
	}

	void showLocallyDeletedSetup(String name)
	{
		if (selectedSetup != null && selectedSetup.getName().equals(name))
		{
			selectedSetup = null;
		}
	}
}
