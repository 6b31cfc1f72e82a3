/*
 * Keeps inventory setups pointed at the charge or dose variants the player actually holds, and
 * advertises that it is doing so through a small JSON file. Container events and setup edits only
 * mark the state dirty; the scan itself runs from tick(). tick() gathers stock, plans changes for
 * both the live setup and its saved config record, rewrites the bank tag layout, tags the new
 * items, and asks the plugin to refresh. The eligibility flags, cache and throttle fields are read
 * and written from the tick and event callbacks, while file writes run on a single background
 * thread.
 */
package renroro;

import com.google.gson.Gson;

import renroro.serialization.InventorySetupSerializable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneScapeProfileType;
import net.runelite.client.plugins.banktags.tabs.Layout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Must be closed so that a final inactive state is written and the writer thread stops.
 */
final class InventorySetupLiveCharges implements AutoCloseable
{
	private static final Logger LOG = LoggerFactory.getLogger(InventorySetupLiveCharges.class);

	private final RenroRoPlugin plugin;
	private final ConfigManager config;
	private final Gson gson = InventorySetupLocalSync.STORAGE_GSON;
	/**
	 * Caches LiveChargeVariants.describe results per item id, including null results, so items
	 * without a variant are not described again.
	 */
	private final Map<Integer, LiveChargeVariants.Variant> definitions = new HashMap<>();
	private final Path capability;
	/**
	 * A single thread keeps file writes in submission order, so the newest state lands last.
	 * Daemon status keeps it from holding the JVM open.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable ->
	{
		Thread thread = new Thread(runnable, "inventory-setups-live-charges");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Starts true so the first eligible tick after warmup always scans.
	 */
	private boolean dirty = true;
	private boolean bankObserved;
	private boolean closed;
	/**
	 * Counts ticks since the last reset. Scanning starts only once it reaches 2.
	 */
	private int warmup;
	private String observedProfile;
	private String observedAccount;
	private long publishedAt;
	/**
	 * Null until the first publication, so the first call can never match it and always writes.
	 */
	private Boolean publishedActive;

	InventorySetupLiveCharges(RenroRoPlugin plugin, ConfigManager config)
	{
		this(plugin, config, RuneLite.RUNELITE_DIR.toPath().resolve("inventory-setups-sync/live-charges.json"));
	}

	InventorySetupLiveCharges(RenroRoPlugin plugin, ConfigManager config, Path capability)
	{
		this.plugin = plugin;
		this.config = config;
		this.capability = capability;
	}

	/**
	 * The bank flag is set only while eligible, so a bank event seen while logged out does not
	 * mark the bank as trusted.
	 */
	void changed(int containerId)
	{
		if (containerId == InventoryID.BANK.getId() && eligible())
		{
			bankObserved = true;
		}
		if (containerId == InventoryID.BANK.getId() || containerId == InventoryID.INVENTORY.getId() || containerId == InventoryID.EQUIPMENT.getId())
		{
			dirty = true;
		}
	}

	void setupsChanged()
	{
		dirty = true;
	}

	/**
	 * Called on every ineligible tick as well. Repeated inactive publications are throttled by
	 * publish.
	 */
	void reset()
	{
		bankObserved = false;
		dirty = true;
		warmup = 0;
		publish(false);
	}

	private boolean eligible()
	{
		Client client = plugin.getClient();
		return !closed
			&& config.getProfile() != null
			&& config.getRSProfileKey() != null
			&& client.getGameState() == GameState.LOGGED_IN
			&& client.getLocalPlayer() != null
			&& RuneScapeProfileType.getCurrent(client) == RuneScapeProfileType.STANDARD;
	}

	/**
	 * Uses containsKey rather than a null check so a cached null counts as a hit.
	 */
	private LiveChargeVariants.Variant definition(int itemId)
	{
		if (!definitions.containsKey(itemId))
		{
			definitions.put(itemId, LiveChargeVariants.describe(plugin.getItemManager().getItemComposition(itemId)));
		}
		return definitions.get(itemId);
	}

	/**
	 * Stock records the loop index c (0 equipment, 1 inventory, 2 bank), not the container id.
	 * Only items whose variant has remaining charges above zero are returned.
	 */
	List<LiveChargeVariants.Stock> stock()
	{
		List<LiveChargeVariants.Stock> stock = new ArrayList<>();
		int[] containers = new int[]{InventoryID.EQUIPMENT.getId(), InventoryID.INVENTORY.getId(), InventoryID.BANK.getId()};
		for (int c = 0; c < containers.length; c++)
		{
			// The bank container is only trusted once the bank has been opened on this account
			if (c == 2 && !bankObserved)
			{
				continue;
			}
			ItemContainer container = plugin.getClient().getItemContainer(containers[c]);
			if (container == null)
			{
				continue;
			}
			Item[] items = container.getItems();
			for (int slot = 0; slot < items.length; slot++)
			{
				Item item = items[slot];
				if (item == null || item.getId() <= 0 || item.getQuantity() <= 0)
				{
					continue;
				}
				LiveChargeVariants.Variant variant = definition(item.getId());
				if (variant != null && variant.remaining > 0)
				{
					stock.add(new LiveChargeVariants.Stock(variant, item.getQuantity(), c, slot));
				}
			}
		}
		return stock;
	}

	/**
	 * Slot changes for equipment and inventory come first, followed by changes to the additional
	 * filtered items.
	 */
	private List<LiveChargeVariants.Change> plan(InventorySetup setup, List<LiveChargeVariants.Stock> stock)
	{
		List<LiveChargeVariants.Change> changes = LiveChargeVariants.plan(setup.getEquipment(), setup.getInventory(), stock, this::definition);
		changes.addAll(LiveChargeVariants.planAdditional(setup.getEquipment(), setup.getInventory(), setup.getAdditionalFilteredItems(), stock, this::definition));
		return changes;
	}

	/**
	 * A negative slot marks an additional filtered item. The removal happens before the put so
	 * that a change whose before and after ids match is not deleted after being re-added.
	 */
	private static void apply(InventorySetup setup, List<LiveChargeVariants.Change> changes)
	{
		for (LiveChargeVariants.Change change : changes)
		{
			if (change.slot < 0)
			{
				// Additional filtered items are keyed by item id
				setup.getAdditionalFilteredItems().remove(Integer.valueOf(change.before.getId()));
				setup.getAdditionalFilteredItems().put(change.after.getId(), change.after);
			}
			else
			{
				(change.equipment ? setup.getEquipment() : setup.getInventory()).set(change.slot, change.after);
			}
		}
	}

	void tick()
	{
		if (!eligible())
		{
			reset();
			return;
		}
		String profile = config.getRSProfileKey();
		String account = plugin.getClient().getLocalPlayer().getName();
		// On the first tick observedProfile is null, so no reset happens. After that, a switch of
		// profile key or account resets warmup and the bank trust.
		if (observedProfile != null && (!Objects.equals(observedProfile, profile) || !MainAccountIdentity.sameAccount(observedAccount, account)))
		{
			reset();
		}
		observedProfile = profile;
		observedAccount = account;
		// The first profile seen is stored once. Setups without an owner entry are treated as
		// belonging to that profile.
		String defaultAccount = config.getConfiguration("renroro", "nativeDefaultAccount");
		if (defaultAccount == null)
		{
			defaultAccount = profile;
			config.setConfiguration("renroro", "nativeDefaultAccount", defaultAccount);
		}
		// Skip the first tick after a reset so the containers can settle
		if (++warmup < 2)
		{
			// For example, after a reset warmup is 0. The next tick raises it to 1 and returns
			// here, and the tick after raises it to 2 and scans.
			return;
		}
		try
		{
			if (dirty)
			{
				// Cleared before the scan, so any event during it requests another pass. The catch
				// block sets it again if the scan fails.
				dirty = false;
				List<LiveChargeVariants.Stock> stock = stock();
				Set<String> refreshed = new HashSet<>();
				for (InventorySetup live : new ArrayList<>(plugin.getRenroRo()))
				{
					String owner = config.getConfiguration("farmruncompanion",
						"setupOwner_" + InventorySetupLocalSync.setupKey(live.getName()));
					// Skips setups owned by a different profile key.
					if (!Objects.equals(owner == null ? defaultAccount : owner, profile))
					{
						continue;
					}
					List<LiveChargeVariants.Change> visible = plan(live, stock);
					// Read the saved record independently of the live object
					String setupId = InventorySetupLocalSync.setupKey(live.getName()).substring("renroro.".length());
					String json = config.getConfiguration("renroro", setupId);
					InventorySetup saved = null;
					if (json != null)
					{
						try
						{
							InventorySetupSerializable serialized = gson.fromJson(json, InventorySetupSerializable.class);
							if (serialized != null)
							{
								saved = InventorySetupSerializable.convertToInventorySetup(serialized);
							}
						}
						catch (RuntimeException e)
						{
							// An unreadable saved record is left untouched; only the live setup is updated
							LOG.warn("Cannot read saved setup {}; updating live doses without overwriting its saved data", live.getName(), e);
						}
					}
					List<LiveChargeVariants.Change> savedPlan = saved == null ? List.of() : plan(saved, stock);
					// Merge saved-only changes that the live plan does not already cover
					List<LiveChargeVariants.Change> visibleAndSaved = new ArrayList<>(visible);
					for (LiveChargeVariants.Change change : savedPlan)
					{
						// Changes count as duplicates when they share the equipment flag, slot and
						// before id. Additional items all carry negative slots, so for them the
						// before id decides.
						if (visibleAndSaved.stream().noneMatch(other -> other.equipment == change.equipment
							&& other.slot == change.slot && other.before.getId() == change.before.getId()))
						{
							visibleAndSaved.add(change);
						}
					}
					String tag = InventorySetupLayoutUtilities.getTagNameForLayout(live.getName());
					Layout layout = plugin.getLayoutManager().loadLayout(tag);
					if (layout != null)
					{
						// The clone keeps an untouched copy to compare against the updated layout.
						int[] original = layout.getLayout().clone();
						int[] updated = LiveChargeVariants.layout(original, visibleAndSaved);
						// Copies of the live lists get the visible changes applied for tidy. The
						// live setup itself is only changed later by apply.
						List<RenroRoItem> equipment = new ArrayList<>(live.getEquipment());
						List<RenroRoItem> inventory = new ArrayList<>(live.getInventory());
						for (LiveChargeVariants.Change change : visible)
						{
							if (change.slot >= 0)
							{
								(change.equipment ? equipment : inventory).set(change.slot, change.after);
							}
						}
						// Items with a placeholder template are compared by their placeholder id
						updated = NativeVariantLayout.tidy(updated, equipment, inventory,
							live.getAdditionalFilteredItems().values(), this::definition,
							id -> RenroRoVariationMapping.getVariations(RenroRoVariationMapping.map(id)), id ->
							{
								if (id <= 0)
								{
									return id;
								}
								ItemComposition composition = plugin.getItemManager().getItemComposition(id);
								return composition != null && composition.getPlaceholderTemplateId() != -1
									? composition.getPlaceholderId() : id;
							});
						// The layout is saved only if tidy or the plan changed something.
						// Positions beyond the updated array are cleared with -1. For example, an
						// original of length 10 and an updated of length 8 clears positions 8 and
						// 9.
						if (!Arrays.equals(original, updated))
						{
							for (int position = 0; position < Math.max(original.length, updated.length); position++)
							{
								layout.setItemAtPos(position < updated.length ? updated[position] : -1, position);
							}
							plugin.getLayoutManager().saveLayout(layout);
							refreshed.add(live.getName());
						}
					}
					apply(live, visible);
					// The saved record is rewritten only when it has its own planned changes, and
					// only if it could be parsed.
					if (saved != null && !savedPlan.isEmpty())
					{
						apply(saved, savedPlan);
						config.setConfiguration("renroro", setupId, gson.toJson(
							InventorySetupSerializable.convertFromInventorySetup(saved)));
					}
					// Newly placed doses need their bank tags to be searchable
					for (LiveChargeVariants.Change change : visibleAndSaved)
					{
						plugin.getTagManager().addTag(change.after.getId(), tag, change.after.isFuzzy());
						// A placed run energy potion makes every strength of it findable
						if (RunEnergyPotions.tier(change.after.getId()) >= 0)
						{
							// Every id in RunEnergyPotions.IDS is tagged as fuzzy, whatever the
							// placed item's own fuzzy flag.
							for (int familyId : RunEnergyPotions.IDS)
							{
								plugin.getTagManager().addTag(familyId, tag, true);
							}
						}
					}
					// Dose updates can affect a setup even when the layout is unchanged
					if (!visibleAndSaved.isEmpty())
					{
						refreshed.add(live.getName());
					}
				}
				if (!refreshed.isEmpty())
				{
					plugin.refreshLiveChargeSetups(refreshed);
				}
			}
			// Runs on every successful eligible tick, including ones with nothing to scan, and
			// relies on the throttle in publish.
			publish(true);
		}
		catch (RuntimeException e)
		{
			// Keep the scan pending and retry on a later tick
			dirty = true;
			// Any failure inside the scan marks the ownership file inactive until a later tick
			// succeeds.
			publish(false);
			LOG.warn("Live setup charge refresh failed", e);
		}
	}

	// Writes the ownership capability file off the client thread; unchanged state is republished at most every five seconds
	private void publish(boolean active)
	{
		// A change of state is always written. Repeating the same state is written again only
		// after 5000 ms. For example, true at 0 is written, true at 3000 is skipped, and false at
		// 3000 is written.
		long now = System.currentTimeMillis();
		if (writer.isShutdown() || Objects.equals(publishedActive, active) && now - publishedAt < 5000L)
		{
			return;
		}
		publishedActive = active;
		publishedAt = now;
		// The account and profile fall back to empty strings when there is no local player or no
		// profile.
		String json = gson.toJson(Map.of(
			"schema", 1,
			"owner", "inventory-setups",
			"account", plugin.getClient().getLocalPlayer() == null
				? "" : MainAccountIdentity.storageName(plugin.getClient().getLocalPlayer().getName()),
			"profile", config.getProfile() == null ? "" : config.getProfile().getName(),
			"active", active,
			"updatedAt", now,
			"pid", ProcessHandle.current().pid(),
			"families", java.util.List.of("jewellery", "potion", "moon-armour", "barrows-armour")));
		writer.execute(() ->
		{
			try
			{
				Files.createDirectories(capability.getParent());
				// Writing to a sibling temp file named with this process id, then moving it
				// atomically, means readers never see a partly written file. Two clients sharing
				// the directory also never share a temp name.
				Path temp = capability.resolveSibling(capability.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
				Files.writeString(temp, json);
				Files.move(temp, capability, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (Exception e)
			{
				LOG.warn("Cannot publish live charge ownership", e);
			}
		});
	}

	@Override
	public void close()
	{
		// Setting closed makes eligible false, so any later tick only resets.
		closed = true;
		publishedAt = 0; // forces the final inactive publication
		publish(false);
		// Shutdown lets the already queued final write finish. Publications after this point
		// return early.
		writer.shutdown();
	}
}
