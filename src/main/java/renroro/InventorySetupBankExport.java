/*
 * Turns bank and seed vault container updates and rune pouch varbits into JSON-ready maps, and
 * writes them to files under the RuneLite directory from one background thread. Each capture only
 * replaces a pending slot for its destination, so a burst of updates collapses into the newest
 * snapshot. The writer polls every 250 ms, takes and clears each slot, and writes it through a
 * temp file and an atomic rename. Captures happen only for an eligible player on a logged-in
 * standard profile; otherwise the pouch publishes an unverified marker. close() queues one last
 * flush before shutdown.
 */
package renroro;

import com.google.gson.Gson;

import renroro.ui.RenroRoRunePouchPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.client.RuneLite;
import net.runelite.client.config.RuneScapeProfileType;
import net.runelite.client.game.ItemManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InventorySetupBankExport implements AutoCloseable
{
	private static final Logger LOG = LoggerFactory.getLogger(InventorySetupBankExport.class);

	/**
	 * Newest unwritten snapshot for each destination, or null when there is nothing new; flush's
	 * getAndSet(null) hands each snapshot to exactly one write.
	 */
	private final AtomicReference<Map<String, Object>> pending = new AtomicReference<>();
	private final AtomicReference<Map<String, Object>> pendingVault = new AtomicReference<>();
	private final AtomicReference<Map<String, Object>> pendingPouch = new AtomicReference<>();
/**
 * Eligible pouch captures since the last invalidation: they count 1 and 2 and are skipped, and the
 * third publishes.
 */
private int pouchWarmup;
	private final Gson gson;
	private final Path directory;
	private final Path vaultDirectory;
	private final ScheduledExecutorService writer;

	InventorySetupBankExport(Gson gson)
	{
		this.gson = gson;
		this.directory = RuneLite.RUNELITE_DIR.toPath().resolve("companion-bank");
		this.vaultDirectory = RuneLite.RUNELITE_DIR.toPath().resolve("companion-seed-vault");
		this.writer = Executors.newSingleThreadScheduledExecutor(runnable ->
		{
			Thread thread = new Thread(runnable, "companion-bank-writer");
			thread.setDaemon(true);
			return thread;
		});
		// The fixed delay runs from the end of one flush to the start of the next, so writes never
		// overlap.
		this.writer.scheduleWithFixedDelay(this::flush, 0, 250, TimeUnit.MILLISECONDS);
	}

	static boolean eligible(String displayName, GameState state, RuneScapeProfileType profileType)
	{
		return MainAccountIdentity.matches(displayName)
			&& state == GameState.LOGGED_IN
			&& profileType == RuneScapeProfileType.STANDARD;
	}

	static String kind(int containerId)
	{
		// Any other id yields null, which makes capture ignore the event.
		return containerId == InventoryID.BANK.getId() ? "bank" : containerId == InventoryID.SEED_VAULT.getId() ? "seed_vault" : null;
	}

	void capture(Client client, ItemManager itemManager, ItemContainer container, int containerId)
	{
		String kind = kind(containerId);
		String account = client.getLocalPlayer() == null ? null : client.getLocalPlayer().getName();
		if (kind == null || container == null || !eligible(account, client.getGameState(), RuneScapeProfileType.getCurrent(client)))
		{
			return;
		}
		List<Map<String, Object>> items = snapshotItems(container.getItems(), id -> itemManager.getItemComposition(id).getName());
		// A LinkedHashMap keeps the JSON field order stable; the finished map replaces the pending
		// slot for its kind, dropping any older unwritten snapshot.
		Map<String, Object> export = new LinkedHashMap<>();
		export.put("schema", 1);
		export.put("source", "inventory-setups-bank-bridge/1");
		export.put("raw_item_ids", true);
		export.put("account_name", MainAccountIdentity.storageName(account));
		export.put("display_name", account);
		export.put("profile_type", "STANDARD");
		export.put("kind", kind);
		export.put("exported_at", Instant.now().toString());
		export.put("items", items);
		(containerId == InventoryID.BANK.getId() ? pending : pendingVault).set(export);
	}

	/**
	 * Keeps the real slot indexes so gaps show; null entries, ids <= 0 and zero quantities are
	 * dropped, so [coins x100, null] gives one entry with slot 0. Map.of rejects null values, so
	 * names must not return null.
	 */
	static List<Map<String, Object>> snapshotItems(Item[] container, IntFunction<String> names)
	{
		ArrayList<Map<String, Object>> items = new ArrayList<>();
		for (int slot = 0; slot < container.length; slot++)
		{
			Item item = container[slot];
			if (item != null && item.getId() > 0 && item.getQuantity() > 0)
			{
				items.add(Map.of("slot", slot, "id", item.getId(), "quantity", item.getQuantity(), "name", names.apply(item.getId())));
			}
		}
		return items;
	}

	void invalidatePouch()
	{
		pouchWarmup = 0;
		// The marker is written like any snapshot and replaces a pending verified one, so the
		// pouch file stops claiming valid contents.
		pendingPouch.set(Map.of("schema", 1, "verified", false));
	}

	void capturePouch(Client client, ItemManager itemManager)
	{
		String account = client.getLocalPlayer() == null ? null : client.getLocalPlayer().getName();
		if (!eligible(account, client.getGameState(), RuneScapeProfileType.getCurrent(client)))
{
			invalidatePouch();
			return;
}
		// Skip the first captures after an invalidation so the pouch varbits can settle
		// before a verified snapshot is published.
		if (++pouchWarmup < 3) return;
		// Any RuntimeException from the varbit or enum reads, including the IllegalStateExceptions
		// below, restarts warmup and publishes the unverified marker.
		try
		{
			pendingPouch.set(pouchSnapshot(client, id -> itemManager.getItemComposition(id).getName()));
		} catch (RuntimeException ignored)
		{
			invalidatePouch();
		}
	}

	static Map<String, Object> pouchSnapshot(Client client, IntFunction<String> names)
	{
		ArrayList<Map<String, Object>> items = new ArrayList<>();
		List<Integer> runeVarbits = RenroRoRunePouchPanel.RUNE_POUCH_RUNE_VARBITS;
		List<Integer> quantityVarbits = RenroRoRunePouchPanel.RUNE_POUCH_AMOUNT_VARBITS;
		// Reads exactly four slots, so both varbit lists need at least four entries.
		for (int slot = 0; slot < 4; slot++)
		{
			int rune = client.getVarbitValue(runeVarbits.get(slot));
			int quantity = client.getVarbitValue(quantityVarbits.get(slot));
			// Both values zero means an empty slot; a rune with zero quantity is still checked but
			// not exported.
			if (rune == 0 && quantity == 0) continue;
			// One bad slot fails the whole snapshot rather than exporting partial contents.
			if (rune <= 0 || quantity < 0) throw new IllegalStateException("Invalid pouch slot");
			// Enum 982 maps rune pouch rune values to item ids
			int itemId = client.getEnum(982).getIntValue(rune);
			if (itemId <= 0) throw new IllegalStateException("Unknown pouch rune");
			if (quantity > 0) items.add(Map.of("slot", slot, "itemId", itemId, "name", names.apply(itemId), "quantity", quantity));
		}
// observedAt is epoch milliseconds, unlike the ISO instant that capture writes.
return Map.of(
				"schema", 1,
				"verified", true,
				"source", "inventory-setups-rune-pouch/2",
				"account", "ExampleUser",
				"profileType", "STANDARD",
				"observedAt", System.currentTimeMillis(),
				"slotsRead", 4,
				"items", items);
	}

	private void flush()
	{
		flush(pending, directory);
		flush(pendingVault, vaultDirectory);
		// The pouch directory sits beside companion-bank under the RuneLite directory.
		flush(pendingPouch, directory.resolveSibling("companion-rune-pouch"));
	}

	private void flush(AtomicReference<Map<String, Object>> source, Path destinationDirectory)
	{
		Map<String, Object> snapshot = source.getAndSet(null);
		if (snapshot == null) return;
		try
		{
			Files.createDirectories(destinationDirectory);
			// Creating the temp file in the destination keeps the rename on one filesystem, which
			// ATOMIC_MOVE needs, so readers see the old file or the new one, never a partial one.
			Path temporary = Files.createTempFile(destinationDirectory, ".exampleuser-", ".tmp");
			try
			{
				Files.writeString(temporary, gson.toJson(snapshot));
				Files.move(temporary, destinationDirectory.resolve("exampleuser.json"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			}
			finally
			{
				// After a successful move the temp path is gone and this does nothing; after a
				// failure it removes the partial file.
				Files.deleteIfExists(temporary);
			}
		}
		catch (Exception ex)
		{
			// The slot was already cleared, so a failed write is dropped until a later capture
			// fills the slot again.
			LOG.warn("Unable to export raw container snapshot to {}", destinationDirectory, ex);
		}
	}

	@Override
	public void close()
	{
		invalidatePouch();
		// The single thread runs this after any flush already in progress, writing the unverified
		// pouch marker and any pending container snapshots.
		writer.execute(this::flush);
		writer.shutdown();
	}
}
