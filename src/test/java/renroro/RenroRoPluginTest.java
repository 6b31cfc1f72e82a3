/*
 * Runs RenroRoPlugin inside the client against a world file and a settings file written into a
 * temp folder. Tests drive it through plugin messages in the "inventory-setups" namespace, through
 * game ticks and through painting. start writes both files, points runelite.dir at the folder,
 * loads the plug-in and steps one tick before the test acts. stop tears everything down after each
 * test and waits for the background writers. world and herbRun build the JSON that those files
 * hold.
 */
package renroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RenroRoPluginTest
{
	/**
	 * Spliced into every world file so that item ids resolve to names. Only coins are marked
	 * stackable.
	 */
	private static final String ITEMS = "\"items\":{\"5343\":{\"name\":\"Seed dibber\"},\"952\":{\"name\":\"Spade\"},\"995\":{\"name\":\"Coins\",\"stackable\":true},"
		+ "\"2552\":{\"name\":\"Ring of dueling(8)\"},\"2564\":{\"name\":\"Ring of dueling(2)\"}}";
	/**
	 * The layout tag name without its first ten characters. herbRun stores the setup under
	 * setupsV3_ plus this id and lists the same id in setupsOrderV3_.
	 */
	private static final String HERB_RUN_ID = InventorySetupLayoutUtilities.getTagNameForLayout("Herb Run").substring(10);

	@TempDir
	Path dir;

	/**
	 * Kept by start so a test can rewrite the world file part-way through, as the bank export test
	 * does.
	 */
	private Path world;

	@AfterEach
	void stop() throws Exception
	{
		// The order is shutdown first, then clearing the property, then waiting for writers. This
		// way no thread started by this test is still writing when the next test starts.
		RuneLite.shutdown();
		System.clearProperty("runelite.dir");
		awaitWriters();
	}

	// The export, live charge and sync threads finish their last writes after shutdown.
	public static void awaitWriters() throws InterruptedException
	{
		// Scans every live thread by name and skips the others. join(5000) caps each wait at five
		// seconds, so a stuck writer cannot hang the run. PortableFarmLauncherTest calls this too.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (Set.of("companion-bank-writer", "inventory-setups-live-charges", "inventory-setups-local-sync", "farm-progress-writer").contains(thread.getName()))
			{
				thread.join(5000);
			}
		}
	}

	@Test
	void loadsStoredSetupsWithItemNames() throws Exception
	{
		// The stored inventory holds only id 5343, and its name comes from the world's item list.
		RenroRoPlugin plugin = start(world("Fernwood", ""), herbRun("[{\"id\":5343}]", "[]"));
		assertEquals("Herb Run", plugin.getRenroRo().get(0).getName());
		assertEquals("Seed dibber", plugin.getRenroRo().get(0).getInventory().get(0).getName());
	}

	@Test
	void nativePlanPreviewsSlotsThenCreatesSetupWithLayoutAndTags() throws Exception
	{
		RenroRoPlugin plugin = start(world("Fernwood", ""), Map.of());
		// The map is mutable because the handler writes its reply (slots, success) back into the
		// same map. supplies maps each id to a quantity, here one dibber and 500 coins, and
		// profile is taken from the running ConfigManager.
		Map<String, Object> plan = new HashMap<>(Map.of("profile", host(ConfigManager.class).getRSProfileKey(), "mode", "prayer", "name", "Herb Run",
			"supplies", Map.of(5343, 1, 995, 500), "managedIds", List.of(5343, 995), "preview", true));
		// With preview set, the handler only reports how many slots the plan would fill (two here)
		// and creates no setup.
		post("apply-native-plan", plan);
		assertEquals(2, plan.get("slots"));
		assertTrue(plugin.getRenroRo().isEmpty());

		// Without preview, the same plan creates the setup, its bank-tag layout and the tag on
		// each managed item.
		plan.remove("preview");
		post("apply-native-plan", plan);
		assertEquals(true, plan.get("success"));
		assertEquals("Herb Run", plugin.getRenroRo().get(0).getName());
		String tag = InventorySetupLayoutUtilities.getTagNameForLayout("Herb Run");
		// The checks cover three places in turn: the saved layout under the tag, the banktags
		// entry for the dibber, and the stored setup JSON containing the coins.
		assertTrue(plugin.getLayoutManager().loadLayout(tag).count(5343) == 1);
		assertTrue(host(ConfigManager.class).getConfiguration("banktags", "item_-5343").contains(tag));
		assertTrue(host(ConfigManager.class).getConfiguration("renroro", "setupsV3_" + HERB_RUN_ID).contains("\"id\":995"));
	}

	@Test
	void nativePlanKeepsWhatOnlyTheStoredCopyHolds() throws Exception
	{
		// One null plus thirteen more gives 14 entries, one for each equipment slot, matching the
		// 28-entry inventory built on the next line.
		String equipment = "[null" + ",null".repeat(13) + "]";
		// The plug-in loads a copy holding only the dibber. The setting is then overwritten with a
		// version that also has a spade, so the stored and in-memory copies differ.
		RenroRoPlugin plugin = start(world("Fernwood", ""), herbRun("[{\"id\":5343}" + ",null".repeat(27) + "]", equipment));
		// The stored copy alone carries a spade
		host(ConfigManager.class).setConfiguration("renroro", "setupsV3_" + HERB_RUN_ID,
			herbRun("[{\"id\":5343},{\"id\":952}" + ",null".repeat(26) + "]", equipment).get("renroro.setupsV3_" + HERB_RUN_ID));
		// Only coins are managed, so the spade lies outside the plan. The assertions check that it
		// appears both in the stored JSON and in the in-memory setup after applying.
		Map<String, Object> plan = new HashMap<>(Map.of("profile", host(ConfigManager.class).getRSProfileKey(), "mode", "prayer", "name", "Herb Run",
			"supplies", Map.of(995, 500), "managedIds", List.of(995)));
		post("apply-native-plan", plan);
		assertEquals(true, plan.get("success"));
		assertTrue(host(ConfigManager.class).getConfiguration("renroro", "setupsV3_" + HERB_RUN_ID).contains("\"id\":952"));
		assertTrue(plugin.getRenroRo().get(0).getInventory().stream().anyMatch(item -> item.getId() == 952));
	}

	@Test
	void carriedDifferencesMarkWhatTheOpenedSetupStillNeeds() throws Exception
	{
		// Container 93 is the inventory and holds one dibber, while the setup wants a dibber and
		// then a spade.
		start(world("Fernwood", ",\"containers\":{\"93\":[[5343,1]]}"), herbRun("[{\"id\":5343},{\"id\":952}]", "[]"));
		// Opening the setup is what the next request computes its differences against.
		post("view", Map.of("setup", "Herb Run"));
		Map<String, Object> differences = new HashMap<>();
		post("get-carried-item-differences", differences);
		assertEquals(true, differences.get("handled"));
		// There is one flag per setup slot in order. The held dibber gives false and the absent
		// spade gives true.
		assertEquals(List.of(false, true), ((List<Map<String, Object>>) differences.get("slots")).stream().map(slot -> slot.get("missing")).toList());
		// The color is the setup's hc value #ffff0000 from herbRun, read back as an ARGB int.
		assertEquals(0xffff0000, differences.get("color"));
	}

	@Test
	void localSyncAppliesCreateAndFailsDeleteWithStaleFingerprint() throws Exception
	{
		// The renroro.localSetupSync setting turns on the file-based sync that the sync helper
		// drives.
		start(world("Fernwood", ""), Map.of("renroro.localSetupSync", "true"));
		// The setup has 28 inventory entries with a spade in the last one and 14 empty equipment
		// entries.
		String setup = "{\"name\":\"Tree Run\",\"inv\":[" + "null,".repeat(27) + "{\"id\":952}],\"eq\":[" + "null,".repeat(13) + "null],\"hc\":\"#ffffff00\"}";
		// A create request for account Fernwood carries the portable setup and a layout of [952],
		// and its result must be "applied".
		assertEquals("applied", sync("{\"id\":\"one\",\"account\":\"Fernwood\",\"profile\":\"default\",\"portable\":{\"setup\":" + setup + ",\"layout\":[952]}}", "one").get("status"));
		// The second request uses its own id and asks to delete with an expectedFingerprint. Its
		// result must be "failed".
		assertEquals("failed", sync("{\"id\":\"two\",\"account\":\"Fernwood\",\"profile\":\"default\",\"operation\":\"delete\",\"expectedFingerprint\":\"" + "0".repeat(64)
			+ "\",\"portable\":{\"setup\":" + setup + ",\"layout\":[952]}}", "two").get("status"));
	}

	@Test
	void heldDuelingRingReplacesTheSetupsCharges() throws Exception
	{
		String tag = InventorySetupLayoutUtilities.getTagNameForLayout("Herb Run");
		// Equipment index 12 is RING in EquipmentInventorySlot, and it holds Ring of dueling(8).
		// Twelve nulls, then the ring, then one null make 14 entries.
		Map<String, String> settings = new HashMap<>(herbRun("[]", "[" + "null,".repeat(12) + "{\"id\":2552},null]"));
		// Layout position 1 holds 2552, and the last assertion expects that position to have
		// changed.
		settings.put("banktags.layout_" + tag, "-1,2552");
		// The inventory holds Ring of dueling(2) instead of the ring the setup names.
		RenroRoPlugin plugin = start(world("Fernwood", ",\"containers\":{\"93\":[[2564,1]]}"), settings);
		// Several ticks are stepped so the held ring has been observed before anything is checked.
		for (int tick = 0; tick < 3; tick++)
		{
			RuneLite.tick();
		}
		// The replacement must appear in three places: the in-memory setup, the stored JSON and
		// the bank-tag layout.
		assertEquals(2564, plugin.getRenroRo().get(0).getEquipment().get(12).getId());
		assertTrue(host(ConfigManager.class).getConfiguration("renroro", "setupsV3_" + HERB_RUN_ID).contains("\"id\":2564"));
		assertEquals(2564, plugin.getLayoutManager().loadLayout(tag).getItemAtPos(1));
	}

	@Test
	void openedBankIsExportedForTheMainAccountOnly() throws Exception
	{
		Path export = dir.resolve("companion-bank/exampleuser.json");
		// Container 95 is the bank, and the account logged in here is not Fernwood. After 600 ms
		// the export must still not exist.
		start(world("Zezima", ",\"bankOpen\":true,\"containers\":{\"95\":[[995,100]]}"), Map.of());
		Thread.sleep(600);
		assertFalse(Files.exists(export));

		// Switching the player to Fernwood with 250 coins and stepping a tick should produce the
		// export. The loop polls for up to 20 × 100 ms because the file is written on another
		// thread.
		Files.writeString(world, world("Fernwood", ",\"bankOpen\":true,\"containers\":{\"95\":[[995,250]]}"));
		RuneLite.tick();
		for (int wait = 0; wait < 20 && !Files.exists(export); wait++)
		{
			Thread.sleep(100);
		}
		Map<?, ?> written = new Gson().fromJson(Files.readString(export), Map.class);
		assertEquals("Fernwood", written.get("account_name"));
		// Gson reads JSON numbers as doubles, hence 250.0.
		assertEquals(250.0, ((Map<?, ?>) ((List<?>) written.get("items")).get(0)).get("quantity"));
	}

	@Test
	void unrelatedInventoryItemIsFilledWhileTheBankIsOpen() throws Exception
	{
		Map<String, String> settings = new HashMap<>(herbRun("[{\"id\":5343}]", "[]"));
		settings.put("renroro.unrelatedItemColor", "#ff00ff00");
		// The dibber belongs to the setup and the spade does not. The bank is open, which the test
		// name ties to the fill.
		start(world("Fernwood", ",\"bankOpen\":true,\"containers\":{\"93\":[[5343,1],[952,1]]}"), settings);
		post("view", Map.of("setup", "Herb Run"));
		// The overlays are painted into this frame so that single pixels can be sampled.
		BufferedImage frame = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB);
		RuneLite.paint(frame.createGraphics());
		// Children 0 and 1 are the bounds of the two inventory slots, which hold the dibber and
		// the spade.
		Rectangle related = host(Client.class).getWidget(9764864).getDynamicChildren()[0].getBounds();
		Rectangle unrelated = host(Client.class).getWidget(9764864).getDynamicChildren()[1].getBounds();
		// Pixels are sampled one in from each slot's corner. The spade's slot must show exactly
		// the configured unrelated color, and the dibber's slot must not.
		assertTrue(frame.getRGB(related.x + 1, related.y + 1) != 0xff00ff00);
		assertEquals(0xff00ff00, frame.getRGB(unrelated.x + 1, unrelated.y + 1));
	}

	@Test
	void mergeRefillsManagedSlotsKeepsOwnItemsAndRefusesOverflow() throws Exception
	{
		RenroRoPlugin plugin = start(world("Fernwood", ""), Map.of());
		// The fill uses dummy items. The slots set below are a dibber, a spade and a second
		// dibber, and a dibber is also worn at equipment index 3.
		List<RenroRoItem> inventory = new ArrayList<>(Collections.nCopies(28, RenroRoItem.getDummyItem()));
		inventory.set(0, new RenroRoItem(5343, "", 1, false, RenroRoStackCompareID.None));
		inventory.set(1, new RenroRoItem(952, "", 1, false, RenroRoStackCompareID.None));
		inventory.set(2, new RenroRoItem(5343, "", 1, false, RenroRoStackCompareID.None));
		List<RenroRoItem> equipment = new ArrayList<>(Collections.nCopies(14, RenroRoItem.getDummyItem()));
		equipment.set(3, new RenroRoItem(5343, "", 1, false, RenroRoStackCompareID.None));
		// The worn dibber covers the planned one, so both managed dibber slots are freed and the coins take the first.
		List<RenroRoItem> merged = InventorySetupNativePlan.merge(inventory, equipment, Map.of(5343, 1, 995, 500), Set.of(5343, 995), plugin);
		// The trace runs like this. Slot 0 takes the 500 coins as one stack. The spade in slot 1
		// is unmanaged and kept. Slot 2's dibber is freed to id -1 because the worn one already
		// covers the plan.
		assertEquals(List.of(995, 952, -1), merged.subList(0, 3).stream().map(RenroRoItem::getId).toList());
		assertEquals(500, merged.get(0).getQuantity());

		// With 28 unmanaged spades there is neither a managed slot nor a free slot for the coins,
		// so merge throws.
		List<RenroRoItem> full = new ArrayList<>(Collections.nCopies(28, new RenroRoItem(952, "", 1, false, RenroRoStackCompareID.None)));
		assertThrows(IllegalStateException.class, () -> InventorySetupNativePlan.merge(full, equipment, Map.of(995, 1), Set.of(995), plugin));
	}

	private static String world(String player, String rest)
	{
		// Builds a logged-in world with the named player at fixed coordinates and the item list.
		// rest is spliced in before the closing brace, so it must start with a comma.
		return "{\"gameState\":\"LOGGED_IN\",\"player\":{\"name\":\"" + player + "\",\"x\":3222,\"y\":3218,\"plane\":0}," + ITEMS + rest + "}";
	}

	private static Map<String, String> herbRun(String inventory, String equipment)
	{
		// The keys carry the renroro. prefix of the config group. The order list names the one
		// setup id.
		return Map.of("renroro.setupsV3_" + HERB_RUN_ID, "{\"name\":\"Herb Run\",\"inv\":" + inventory + ",\"eq\":" + equipment + ",\"hc\":\"#ffff0000\"}",
			"renroro.setupsOrderV3_", "[\"" + HERB_RUN_ID + "\"]");
	}

	private RenroRoPlugin start(String worldText, Map<String, String> settings) throws Exception
	{
		world = dir.resolve("world.json");
		Files.writeString(world, worldText);
		Properties properties = new Properties();
		properties.putAll(settings);
		try (OutputStream out = Files.newOutputStream(dir.resolve("settings.properties")))
		{
			// Properties.store escapes keys and values, so the JSON strings load back unchanged.
			properties.store(out, null);
		}
		System.setProperty("runelite.dir", dir.toString());
		// The plug-in is registered as built-in before main runs, so the client starts it along
		// with the rest.
		ExternalPluginManager.loadBuiltin(RenroRoPlugin.class);
		RuneLite.main(new String[] {"--world", world.toString(), "--no-loop"});
		// This tick applies the world file, so every test begins with the player logged in and the
		// containers filled.
		RuneLite.tick();
		// orElseThrow fails the test if the plug-in did not load.
		return host(PluginManager.class).getPlugins().stream().filter(RenroRoPlugin.class::isInstance).map(RenroRoPlugin.class::cast).findFirst().orElseThrow();
	}

	private static <T> T host(Class<T> type)
	{
		return RuneLite.getInjector().getInstance(type);
	}

	private static void post(String name, Map<String, Object> data)
	{
		// Handlers reply by writing into data, which is why callers pass mutable maps.
		host(EventBus.class).post(new PluginMessage("inventory-setups", name, data));
	}

	// Writes the request, then steps the game until the result for that request id is written.
	private Map<?, ?> sync(String request, String id) throws Exception
	{
		// The request is written as fernwood.json beside the result file.
		Path result = dir.resolve("inventory-setups-sync/fernwood.result.json");
		Files.createDirectories(result.getParent());
		Files.writeString(result.resolveSibling("fernwood.json"), request);
		// The loop allows up to 150 rounds of a tick plus 100 ms. A result with another id, such
		// as the previous request's, is ignored until this request's result appears.
		for (int wait = 0; wait < 150; wait++)
		{
			RuneLite.tick();
			Thread.sleep(100);
			Map<?, ?> written = Files.exists(result) ? new Gson().fromJson(Files.readString(result), Map.class) : Map.of();
			if (id.equals(written.get("id")))
			{
				return written;
			}
		}
		throw new AssertionError("No result for " + id);
	}
}
