/*
 * JUnit tests that start the farm-run plug-in inside a FarmWorld game, built in a temporary
 * directory from JSON world descriptions (position, item definitions, varbits, varps, containers,
 * chat, widgets, objects and NPCs). Each test opens the game in try-with-resources, advances it
 * with tick, until or play, presses panel controls by label, then checks panel texts, tooltips,
 * the message log, saved configuration and exported files. The helpers herbPatch, kingdom and
 * savedRun build the fixtures. shortestPath and cloakLegs reach the path plug-in through the
 * plug-in manager and the event bus, and one test reads the setups plug-in's live list.
 */
package brivevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renroro.RenroRoPlugin;
import shortestpath.ShortestPathPlugin;

class BriveVioPluginTest
{
	/**
	 * Item definitions keyed by id string, each with a name and an optional stackable flag, shared
	 * by the fixtures so panel texts can show names; the herb test, for example, waits for "Ranarr
	 * seed: Rake patch".
	 */
	private static final String ITEMS = "\"items\":{\"5295\":{\"name\":\"Ranarr seed\",\"stackable\":true},"
		+ "\"5305\":{\"name\":\"Barley seed\",\"stackable\":true},\"995\":{\"name\":\"Coins\",\"stackable\":true},"
		+ "\"952\":{\"name\":\"Spade\"},\"5341\":{\"name\":\"Rake\"},\"5343\":{\"name\":\"Seed dibber\"},"
		+ "\"21483\":{\"name\":\"Ultracompost\"},\"1521\":{\"name\":\"Oak logs\"},\"8792\":{\"name\":\"Clockwork\"}}";
	// Bone Voyage done, a bird house load in the bank; varps 1626 to 1629 say what each space holds.
	private static final String BIRDS = ITEMS + ",\"quests\":{\"BONE_VOYAGE\":\"FINISHED\"},\"varbits\":{\"7963\":999},"
		+ "\"containers\":{\"93\":[],\"95\":[[1521,4],[5305,40],[2347,1],[1755,1],[8792,4],[995,1000]]},\"varps\":";
	/**
	 * Key prefix for profile-scoped settings: a run written under this prefix plus "progress" is
	 * what the tests expect the plug-in to find as the logged-in profile's saved run.
	 */
	private static final String PROFILE = "rsprofile.fernwood_standard.";

	/**
	 * JUnit gives each test a fresh directory, which is passed to FarmWorld; the export test looks
	 * for files under its farm-run-companion folder.
	 */
	@TempDir
	Path dir;

	// Standing at Falador's herb patch (varbit 4774) with a ranarr seed, tools and ultracompost.
	private static String herbPatch(int value, String more)
	{
		// value is the herb patch varbit's state, and the herb test steps it through 0, 3 and 404,
		// expecting rake, plant and planted in turn; more is extra JSON that starts with a comma,
		// such as a chat list.
		return FarmWorld.world(3056, 3308, ITEMS + ",\"varbits\":{\"7963\":999,\"4774\":" + value + "},"
			+ "\"containers\":{\"93\":[[952,1],[5341,1],[5343,1],[5295,1],[21483,2]],\"95\":[[995,100000]]}" + more);
	}

	// Miscellania with Throne of Miscellania done; varbit 72 is the kingdom's approval.
	private static String kingdom(int approval, String more)
	{
		// approval is written to varbit 72; the Miscellania test uses 100 for the approval-patch
		// directions and 127 for the move to the advisor.
		return FarmWorld.world(2527, 3850, "\"quests\":{\"THRONE_OF_MISCELLANIA\":\"FINISHED\"},"
			+ "\"varbits\":{\"7963\":999,\"72\":" + approval + ",\"74\":500000},\"containers\":{\"95\":[[995,1]]}" + more);
	}

	// A herb run saved for the main account, one stop per location
	private static String savedRun(String... locations)
	{
		// Builds a herbs-mode plan for the given locations, wrapped in RunProgress and serialised
		// with plain Gson, in the form the tests store under "progress".
		RoutePlan plan = new RoutePlan();
		plan.schema = 1;
		plan.account = "Fernwood";
		plan.mode = "herbs";
		plan.generatedAt = Instant.now().toString();
		plan.stops = new ArrayList<>();
		// Each location adds one stop for every herb patch listed at it, in the order given; a
		// location with no herb patch adds nothing.
		for (String location : locations)
		{
			NativeRules.DATA.patches.stream().filter(patch -> patch.location.equals(location) && patch.kind.equals("herb"))
				.forEach(patch -> plan.stops.add(NativeContractPlanner.stop(location, "Walk", NativePatchStates.target(patch))));
		}
		return new Gson().toJson(new RunProgress(plan));
	}

	@Test
	void toolbarButtonShowsThePanelWithModesControlsAndTheCompostBox() throws Exception
	{
		// One tick lets the plug-in add its toolbar button and panel before the test looks them
		// up.
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308, "\"varbits\":{}")))
		{
			game.tick(1);
			// orElseThrow fails the test when no button carries this tooltip.
			NavigationButton button = game.host(ClientToolbar.class).getNavigationButtons().stream()
				.filter(each -> each.getTooltip().equals("Farm Run Companion")).findFirst().orElseThrow();
			assertEquals(24, button.getIcon().getWidth());
			for (String label : List.of("Configure runs", "Birdhouses", "Herbs", "Trees", "Farming Contract", "Miscellania",
				"Tears of Guthix", "Zaff", "Hespori", "Start new run", "Previous stop", "Skip current stop", "End run"))
			{
				assertTrue(game.button(label).isVisible(), label);
			}
			assertEquals("No active run", game.texts().get(0));

			// The click turns the box off, so the setting must read "false" and the box must show
			// unticked.
			game.click("Wait for compost");
			assertEquals("false", game.host(ConfigManager.class).getConfiguration("farmruncompanion", "waitForCompost"));
			assertFalse(game.button("Wait for compost").isSelected());
		}
	}

	@Test
	void readinessShowsEachModeWithBirdHouseTimersFromTimeTracking() throws Exception
	{
		// Every space seeded (3) just now: Time Tracking records it, so all four houses are still running
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308,
			BIRDS + "{\"1626\":3,\"1627\":3,\"1628\":3,\"1629\":3}")))
		{
			// The mode label counts the four seeded houses as growing; until returns only once
			// this text appears.
			game.until(() -> game.button("Birdhouses").getText().contains("Growing · 4"));
			assertTrue(game.tip("Birdhouses").contains("0/4 houses ready to service (live Time Tracking)"));
			// With no timers observed for herb patches, the label asks for a visit rather than
			// giving a count.
			assertTrue(game.button("Herbs").getText().contains("Visit to check timers"));
			assertTrue(game.button("Miscellania").getText().contains("Check requirements"));
		}
	}

	@Test
	void choosingAModeBuildsItsSetupAndOpensIt() throws Exception
	{
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308,
			BIRDS + "{\"1626\":0,\"1627\":0,\"1628\":0,\"1629\":0}")))
		{
			// The click waits for the readiness tooltip, since choosing the mode before readiness
			// is known is not what this test covers.
			game.until(() -> game.tip("Birdhouses").contains("houses ready"));
			game.click("Birdhouses");
			game.until(() -> game.texts().get(0).equals("Birdhouse Run selected; press Start new run"));

			// Both plan messages must be logged before the view message that opens the setup; if
			// the view is never logged, indexOf gives -1 and subList throws, failing the test.
			assertTrue(game.log.subList(0, game.log.indexOf("view Birdhouse Run"))
				.containsAll(List.of("apply-native-plan preview", "apply-native-plan")));
			// The setups plug-in is found among the loaded plug-ins to check that the applied plan
			// added a setup of this name.
			RenroRoPlugin setups = (RenroRoPlugin) game.host(PluginManager.class).getPlugins().stream()
				.filter(RenroRoPlugin.class::isInstance).findFirst().orElseThrow();
			assertTrue(setups.getRenroRo().stream().anyMatch(setup -> setup.getName().equals("Birdhouse Run")));
		}
	}

	@Test
	void herbRunAdvancesAsThePatchIsRakedPlantedAndComposted() throws Exception
	{
		try (FarmWorld game = new FarmWorld(dir, herbPatch(0, "")))
		{
			// A first tick runs before the profile preferences are written, so the write lands on
			// the started game.
			game.tick(1);
			// Only Falador's herb patch is wanted
			game.host(ConfigManager.class).setRSProfileConfiguration("farmruncompanion", "nativePreferencesV1",
				"{\"schema\":2,\"patches\":{\"11062.4774\":false,\"10548.4774\":false,\"6967.4774\":false}}");
			game.until(() -> game.tip("Herbs").contains("patches ready"));
			game.click("Herbs");
			game.until(() -> game.texts().get(0).equals("Herb Run selected; press Start new run"));
			// Starting the run must save its progress and end the log with a path message.
			game.click("Start new run");
			assertEquals("Running", game.texts().get(0));
			assertEquals("path", game.log.get(game.log.size() - 1));
			assertNotNull(game.host(ConfigManager.class).getRSProfileConfiguration("farmruncompanion", "progress"));

			game.until(() -> game.texts().get(1).contains("Ranarr seed: Rake patch"));
			// play replaces the whole world state; only the patch varbit changes here, from 0 to
			// 3.
			game.play(herbPatch(3, ""));
			game.until(() -> game.texts().get(1).contains("Ranarr seed: Plant"));
			game.play(herbPatch(404, ""));
			game.until(() -> game.texts().get(1).contains("Ranarr seed: Planted; compost unverified"));
			// The compost chat line is what confirms the last step; the run then completes and the
			// path is cleared.
			game.play(herbPatch(404, ",\"chat\":[\"You treat the herb patch with ultracompost.\"]"));
			game.until(() -> game.texts().get(0).equals("Run complete"));
			assertEquals("clear", game.log.get(game.log.size() - 1));
		}
	}

	@Test
	void savedRunComesBackPausedAndTheControlsStepPauseAndEndIt() throws Exception
	{
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308, "\"varbits\":{\"7963\":999},\"containers\":{\"95\":[[995,1]]}")))
		{
			// The run is stored before the first tick, so the plug-in finds it at start-up and
			// restores it paused rather than running.
			game.host(ConfigManager.class).setConfiguration("farmruncompanion", PROFILE + "progress", savedRun("Falador", "Catherby"));
			game.tick(1);
			assertEquals("Saved run paused", game.texts().get(0));

			// With two stops, skipping moves to 2 / 2 and Previous stop returns to 1 / 2 while
			// staying paused.
			game.click("Skip current stop");
			assertTrue(game.texts().get(1).startsWith("2 / 2  Catherby"));
			game.click("Previous stop");
			assertEquals("Paused at previous stop", game.texts().get(0));
			assertTrue(game.texts().get(1).startsWith("1 / 2  Falador"));

			game.until(() -> game.tip("Herbs").contains("patches ready"));
			game.click("Resume route");
			assertEquals("Running", game.texts().get(0));
			// Resuming must open the herb setup, clear the old path and set a new one, in exactly
			// this order.
			assertEquals(List.of("view Herb Run", "clear", "path"), game.log.subList(game.log.size() - 3, game.log.size()));
			game.click("Pause route");
			assertEquals("Paused", game.texts().get(0));
			game.click("End run");
			assertEquals("No active run", game.texts().get(0));
			// Ending the run removes the saved progress for the profile.
			assertNull(game.host(ConfigManager.class).getRSProfileConfiguration("farmruncompanion", "progress"));
		}
	}

	@Test
	void preferencesPanelSavesTheChoicesForTheProfile() throws Exception
	{
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308, "\"varbits\":{}")))
		{
			game.tick(1);
			ConfigManager config = game.host(ConfigManager.class);
			List<NativePreferences> saved = new ArrayList<>();
			// The save callback collects the preferences into saved instead of storing them, so
			// the test stores them itself with NativePreferences.save.
			NativePreferencesPanel panel = new NativePreferencesPanel(NativePreferences.read(config, new Gson(), "Fernwood"),
				75, saved::add, () -> { });
			FarmWorld.components(panel, JCheckBox.class).stream().filter(box -> box.getText().equals("Catherby — herb"))
				.findFirst().orElseThrow().doClick();
			FarmWorld.components(panel, JButton.class).stream()
				.filter(button -> button.getText().equals("Save for this account")).findFirst().orElseThrow().doClick();

			assertTrue(NativePreferences.save(config, new Gson(), config.getRSProfileKey(), saved.get(0)));
			NativePreferences read = NativePreferences.read(config, new Gson(), "Fernwood");
			// The unticked box's patch now reads false, while monastery berries, untouched by the
			// panel, stay true.
			assertFalse(read.patches.get("11062.4774"));
			assertTrue(read.monasteryBerries);
		}
	}

	@Test
	void miscellaniaDirectionsMoveToTheAdvisorOnceApprovalIsFull() throws Exception
	{
		try (FarmWorld game = new FarmWorld(dir, kingdom(100, "")))
		{
			game.until(() -> game.tip("Miscellania").contains("approval"));
			game.click("Miscellania");
			game.until(() -> game.texts().get(0).equals("Directions to approval patches; rake flax/herbs until 100%"));
			// The path plug-in's target must equal the Miscellania destination's targets as a set,
			// so their order does not matter.
			assertEquals(Set.copyOf(ActivityDestination.forMode("miscellania").targets), shortestPath(game).getTarget());

			// Raising approval from 100 to 127 switches the directions and the path target to the
			// collection destination.
			game.play(kingdom(127, ""));
			game.until(() -> game.texts().get(0).startsWith("Directions to Advisor Ghrim (upstairs)"));
			assertEquals(Set.copyOf(ActivityDestination.forMode("miscellania-collection").targets),
				shortestPath(game).getTarget());
		}
	}

	@Test
	void overlayOutlinesTheLeprechaunWhenTheRakeIsStoredThere() throws Exception
	{
		// The rake is with the tool leprechaun (varbit 1435), whose store (widget 125.0) is open at first
		String patch = ",\"objects\":[{\"id\":8150,\"x\":3058,\"y\":3311,\"varbit\":4774,\"impostor\":{\"id\":8151,"
			+ "\"actions\":[\"Rake\",null,\"Inspect\"]}}],\"npcs\":[{\"id\":0,\"name\":\"Tool Leprechaun\",\"x\":3055,\"y\":3310}]";
		// The rake is not in the inventory but varbit 1435 is set, so the next step is to take it
		// from the leprechaun.
		patch = ITEMS + ",\"varbits\":{\"7963\":999,\"1435\":1},\"containers\":{\"93\":[[952,1],[5343,1]],\"95\":[[995,1]]}" + patch;
		String world = FarmWorld.world(3056, 3308, patch);
		// The game starts with the store widget open; after six ticks play swaps to the same world
		// without it.
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308, patch + ",\"widgets\":{\"8192000\":{}}")))
		{
			game.host(ConfigManager.class).setConfiguration("farmruncompanion", PROFILE + "progress", savedRun("Falador"));
			game.tick(6);
			game.play(world);
			game.until(() -> game.tip("Herbs").contains("patches ready"));
			game.click("Resume route");
			game.until(() -> game.plugin.highlight() != null);

			assertEquals(PatchAction.WITHDRAW, game.plugin.highlight().action);
			assertEquals("Tool Leprechaun", game.plugin.highlight().farmer.getName());
			assertTrue(game.texts().get(1).contains("Next: Collect Rake from tool leprechaun (1 stored)"));
			// The frame is painted off-screen and searched for the outline colour, which shows the
			// overlay drew the highlight.
			BufferedImage frame = new BufferedImage(765, 503, BufferedImage.TYPE_INT_RGB);
			RuneLite.paint(frame.createGraphics());
			assertTrue(hasColour(frame, 0xFFD041), "leprechaun outline");
		}
	}

	@Test
	void chatAndJournalObservationsAreStoredForTheProfile() throws Exception
	{
		String tears = "\"quests\":{\"TEARS_OF_GUTHIX\":\"FINISHED\"},\"varbits\":{\"7963\":999}";
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308, tears)))
		{
			game.tick(4);
			// Both chat lines arrive in one state: the teleport count is stored as used 2 of limit
			// 5, and the eligibility line feeds the Tears of Guthix tooltip.
			game.play(FarmWorld.world(3056, 3308, tears + ",\"chat\":[\"You have used 2 of your 5 Ardougne Farm teleports for today.\","
				+ "\"<col=ef1020>You are eligible to drink from the Tears of Guthix</col>\"]"));
			ConfigManager config = game.host(ConfigManager.class);
			ArdougneTeleports.Observation teleports = ArdougneTeleports.read(config, new Gson());
			assertEquals(List.of(2, 5), List.of(teleports.used, teleports.limit));
			game.until(() -> game.tip("Tears of Guthix").contains("Juna confirmed eligibility."));

			// The quest-complete journal widgets carry the days until the next collection, which
			// must be stored as journalDays 3.
			game.play(FarmWorld.world(3056, 3308, tears + ",\"widgets\":{\"7798789\":{\"text\":\"Tears of Guthix\"},\"7798790\":"
				+ "{\"text\":\"QUEST COMPLETE!\"},\"7798795\":{\"text\":\"I will be able to collect the Tears of Guthix in 3 days.\"}}"));
			game.tick(2);
			DailyActivities.Tears journal = new Gson().fromJson(config.getRSProfileConfiguration("farmruncompanion",
				"tearsObservation"), DailyActivities.Tears.class);
			assertEquals(3, journal.journalDays);
		}
	}

	@Test
	void mainAccountRunStateIsExportedToTheClientFolder() throws Exception
	{
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3056, 3308, "\"varbits\":{\"7963\":999}")))
		{
			game.tick(10);
			Path exports = dir.resolve("farm-run-companion");
			// until waits for the travel export before the other files are checked.
			game.until(() -> Files.exists(exports.resolve("samplehero-travel.json")));
			assertTrue(Files.readString(exports.resolve("native-planner-owner.json")).contains("\"active\":true"));
			assertTrue(Files.exists(exports.resolve("samplehero-activities.json")));
		}
	}

	@Test
	void ardougneCloakFollowsTheObservedTeleportsAndIsRestoredOnLogout() throws Exception
	{
		// The chat list is left open so a test can append a second line before closing it with a
		// bracket.
		String used = "\"chat\":[\"You have used 2 of your 5 Ardougne Farm teleports for today.\"";
		try (FarmWorld game = new FarmWorld(dir, FarmWorld.world(3222, 3218, "\"chat\":[]")))
		{
			// No observation yet: the cloak with five teleports a day is held back
			game.tick(4);
			// With no teleport observation yet, the query must return no transports.
			assertEquals(0, cloakLegs(game));
			game.play(FarmWorld.world(3222, 3218, used + "]"));
			assertEquals(1, cloakLegs(game));
			// The later line reports all 5 of 5 used, so the cloak drops out again.
			game.play(FarmWorld.world(3222, 3218, used + ",\"You have used 5 of your 5 Ardougne Farm teleports for today.\"]"));
			assertEquals(0, cloakLegs(game));
			// Moving to the login screen must restore the cloak, so one transport returns.
			game.play(FarmWorld.world(3222, 3218, used + "]").replace("LOGGED_IN", "LOGIN_SCREEN"));
			assertEquals(1, cloakLegs(game));
		}
	}

	@Test
	void pathsSetByHandPauseTheDirectionsWithoutClearingThem() throws Exception
	{
		try (FarmWorld game = new FarmWorld(dir, kingdom(100, "")))
		{
			game.until(() -> game.tip("Miscellania").contains("approval"));
			game.click("Miscellania");
			game.until(() -> game.texts().get(0).startsWith("Directions to"));
			// Counts clear messages so far; the count is taken again after the second choice of
			// mode.
			int clears = Collections.frequency(game.log, "clear");
			Set<WorldPoint> mine = Set.of(new WorldPoint(3222, 3218, 0));
			// A path message with its own target, posted from outside the plug-in, must pause the
			// directions.
			game.host(EventBus.class).post(new PluginMessage("shortestpath", "path", Map.of("target", mine)));
			game.tick(1);
			assertEquals("Paused: another path was selected", game.texts().get(0));

			game.click("Miscellania");
			game.until(() -> game.texts().get(0).startsWith("Directions to"));
			clears = Collections.frequency(game.log, "clear");
			// Choosing Set on a menu target also pauses them, yet sends no clear, and the path
			// plug-in keeps its target.
			game.play(kingdom(100, ",\"menu\":[{\"option\":\"Set\",\"target\":\"<col=ff9040>Target</col>\"}]"));
			assertEquals("Paused: another path was selected", game.texts().get(0));
			assertEquals(clears, Collections.frequency(game.log, "clear"));
			assertFalse(shortestPath(game).getTarget().isEmpty());
		}
	}

	private static ShortestPathPlugin shortestPath(FarmWorld game)
	{
		// The path plug-in instance loaded in the game, found by type; orElseThrow fails the test
		// if it is absent.
		return (ShortestPathPlugin) game.host(PluginManager.class).getPlugins().stream()
			.filter(ShortestPathPlugin.class::isInstance).findFirst().orElseThrow();
	}

	// Transports the path plug-in takes from Lumbridge to Ardougne Farm holding only the five-teleport cloak
	private static int cloakLegs(FarmWorld game)
	{
		// The query names the owned items and the daily use counts; the path plug-in answers with
		// a result message.
		game.host(EventBus.class).post(new PluginMessage("shortestpath", "query-supplies", Map.of("id", "cloak",
			"start", new WorldPoint(3222, 3218, 0), "target", FarmApproach.targets(new WorldPoint(2670, 3374, 0)),
			"ownedItems", Map.of(13123, 1), "dailyCounts", Map.of(6069, 0))));
		// Only the last result message counts, so answers to earlier queries in the same test are
		// ignored.
		PluginMessage result = game.messages.stream().filter(message -> message.getName().equals("result"))
			.reduce((first, second) -> second).orElseThrow();
		return ((List<?>) result.getData().get("transports")).size();
	}

	private static boolean hasColour(BufferedImage image, int rgb)
	{
		for (int x = 0; x < image.getWidth(); x++)
		{
			for (int y = 0; y < image.getHeight(); y++)
			{
				// The alpha byte is masked off so only the RGB value is compared; the scan returns
				// at the first matching pixel.
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
				{
					return true;
				}
			}
		}
		return false;
	}
}
