package brivevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shortestpath.ShortestPathPlugin;

class ArdougnePathGateTest
{
	@TempDir
	Path dir;

	private final List<PluginMessage> results = new ArrayList<>();

	@Subscribe
	public void onPluginMessage(PluginMessage message)
	{
		if ("result".equals(message.getName()))
		{
			results.add(message);
		}
	}

	@Test
	void updateNarrowsAndRestorePutsBackTheArdougneCloak() throws Exception
	{
		System.setProperty("runelite.dir", dir.toString());
		Files.writeString(dir.resolve("world.json"), "{}");
		ExternalPluginManager.loadBuiltin(ShortestPathPlugin.class);
		RuneLite.main(new String[] {"--world", dir.resolve("world.json").toString(), "--no-loop"});
		try
		{
			EventBus bus = RuneLite.getInjector().getInstance(EventBus.class);
			bus.register(this);
			Object config = RuneLite.getInjector().getInstance(PluginManager.class).getPlugins().stream()
				.filter(ShortestPathPlugin.class::isInstance).map(ShortestPathPlugin.class::cast).findFirst()
				.orElseThrow().getPathfinderConfig();
			ArdougnePathGate gate = new ArdougnePathGate();
			// The cloak with five teleports a day is used while the bound stays below five.
			assertEquals(1, cloakLegs(bus));
			gate.update(config, 4);
			assertEquals(1, cloakLegs(bus));
			assertTrue(gate.update(config, 5));
			assertEquals(0, cloakLegs(bus));
			gate.restore();
			assertEquals(1, cloakLegs(bus));
		}
		finally
		{
			RuneLite.shutdown();
		}
	}

	// Transports taken from Lumbridge to Ardougne Farm holding only the cloak with five teleports.
	private int cloakLegs(EventBus bus)
	{
		bus.post(new PluginMessage("shortestpath", "query-supplies", Map.of("id", "gate",
			"start", new WorldPoint(3222, 3218, 0), "target", FarmApproach.targets(new WorldPoint(2670, 3374, 0)),
			"ownedItems", Map.of(13123, 1), "dailyCounts", Map.of(6069, 0))));
		return ((List<?>) results.get(results.size() - 1).getData().get("transports")).size();
	}
}
