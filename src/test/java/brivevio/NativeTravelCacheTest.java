package brivevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shortestpath.ShortestPathPlugin;

class NativeTravelCacheTest
{
	@TempDir
	Path dir;

	private NativeTravelCache cache;

	@Subscribe
	public void onPluginMessage(PluginMessage message)
	{
		cache.receive(message, 0);
	}

	@Test
	void supplyJobPacksTheTeleportThePathPluginTook() throws Exception
	{
		System.setProperty("runelite.dir", dir.toString());
		Files.writeString(dir.resolve("world.json"), "{}");
		ExternalPluginManager.loadBuiltin(ShortestPathPlugin.class);
		RuneLite.main(new String[] {"--world", dir.resolve("world.json").toString(), "--no-loop"});
		try
		{
			EventBus bus = RuneLite.getInjector().getInstance(EventBus.class);
			cache = new NativeTravelCache(bus::post);
			bus.register(this);
			List<NativeTravelCache.Result> results = new ArrayList<>();
			// Lumbridge to the Catherby patch: the Camelot teleport (a law and five air runes) beats walking.
			cache.prepare("profile", "herbs", "farm", new WorldPoint(3222, 3218, 0), List.of(new WorldPoint(2813, 3463, 0)),
				Map.of(563, 3, 556, 20), Set.of(), id -> "rune", id -> true, 0, results::add);
			cache.tick(0);
			cache.tick(1);
			assertNull(results.get(0).error);
			assertEquals(Map.of(563, 1, 556, 5), results.get(0).supplies);
		}
		finally
		{
			RuneLite.shutdown();
		}
	}
}
