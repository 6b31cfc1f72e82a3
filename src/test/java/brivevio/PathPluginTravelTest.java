/*
 * Runs the shortest-path plug-in inside the started host and asks it travel questions over the
 * event bus. Before each test the host boots on an empty world file with that plug-in loaded, and
 * this class subscribes to the bus. The subscriber keeps every result message and, once a travel
 * cache exists, also hands each result to that cache. One test checks that the Ardougne gate
 * removes and restores the cloak transport; the other checks that a supply job packs the runes of
 * the teleport the path chose.
 */
package brivevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shortestpath.ShortestPathPlugin;

/** Travel questions answered by the path plug-in as the host starts it. */
class PathPluginTravelTest
{
	@TempDir
	Path dir;

	private EventBus bus;
	/**
	 * Only the supply test sets this. While it is null, results are just collected.
	 */
	private NativeTravelCache cache;
	/**
	 * Holds every result message in arrival order, and cloakLegs reads the newest one.
	 */
	private final List<PluginMessage> results = new ArrayList<>();

	@BeforeEach
	void start() throws Exception
	{
		System.setProperty("runelite.dir", dir.toString());
		// An empty world object is enough, because each question carries its own start, target and
		// owned items.
		Files.writeString(dir.resolve("world.json"), "{}");
		// The plug-in is loaded before main, so the host starts it along with its own plug-ins.
		ExternalPluginManager.loadBuiltin(ShortestPathPlugin.class);
		RuneLite.main(new String[] {"--world", dir.resolve("world.json").toString(), "--no-loop"});
		bus = RuneLite.getInjector().getInstance(EventBus.class);
		bus.register(this);
	}

	@AfterEach
	void stop()
	{
		RuneLite.shutdown();
	}

	@Subscribe
	public void onPluginMessage(PluginMessage message)
	{
		if ("result".equals(message.getName()))
		{
			results.add(message);
			if (cache != null)
			{
				cache.receive(message, 0);
			}
		}
	}

	@Test
	void updateNarrowsAndRestorePutsBackTheArdougneCloak() throws Exception
	{
		Object config = RuneLite.getInjector().getInstance(PluginManager.class).getPlugins().stream()
			.filter(ShortestPathPlugin.class::isInstance).map(ShortestPathPlugin.class::cast).findFirst()
			.orElseThrow().getPathfinderConfig();
		ArdougnePathGate gate = new ArdougnePathGate();
		// The cloak with five teleports a day is used while the bound stays below five.
		assertEquals(1, cloakLegs());
		// A bound of four leaves the cloak transport in place, while five removes it and update
		// reports the change.
		gate.update(config, 4);
		assertEquals(1, cloakLegs());
		assertTrue(gate.update(config, 5));
		assertEquals(0, cloakLegs());
		// restore puts the pathfinder config back, so the cloak legs return.
		gate.restore();
		assertEquals(1, cloakLegs());
	}

	@Test
	void supplyJobPacksTheTeleportThePathPluginTook()
	{
		cache = new NativeTravelCache(bus::post);
		List<NativeTravelCache.Result> packed = new ArrayList<>();
		// Lumbridge to the Catherby patch: the Camelot teleport (a law and five air runes) beats walking.
		cache.prepare("profile", "herbs", "farm", new WorldPoint(3222, 3218, 0), List.of(new WorldPoint(2813, 3463, 0)),
			Map.of(563, 3, 556, 20), Set.of(), id -> "rune", id -> true, 0, packed::add);
		// Two ticks let the question go out and its answer come back through the subscriber before
		// the packed result is read.
		cache.tick(0);
		cache.tick(1);
		assertNull(packed.get(0).error);
		// Only what the chosen teleport needs is packed, one and five, not the whole stock of
		// three and twenty.
		assertEquals(Map.of(563, 1, 556, 5), packed.get(0).supplies);
	}

	// Transports taken from Lumbridge to Ardougne Farm holding only the cloak with five teleports.
	private int cloakLegs()
	{
		// The query owns a single item and reports a zero daily count, so how many cloak legs come
		// back depends only on what the gate left in the config.
		bus.post(new PluginMessage("shortestpath", "query-supplies", Map.of("id", "gate",
			"start", new WorldPoint(3222, 3218, 0), "target", FarmApproach.targets(new WorldPoint(2670, 3374, 0)),
			"ownedItems", Map.of(13123, 1), "dailyCounts", Map.of(6069, 0))));
		// The number of transports in the latest result is taken as the count of cloak legs.
		return ((List<?>) results.get(results.size() - 1).getData().get("transports")).size();
	}
}
