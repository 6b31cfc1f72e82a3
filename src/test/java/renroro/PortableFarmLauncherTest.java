/*
 * Starts the whole client through PortableFarmLauncher with a world file and no run loop, then
 * checks that exactly six plug-ins are registered and active. It also checks that one tick lets
 * RemoteSessionStatePlugin record the logged-in main account. runelite.dir points at a JUnit temp
 * folder, and the state file is read from under it. The finally block shuts the client down,
 * clears the property and waits for the writer threads, so a failed assertion still leaves no
 * client or writer running for the next test.
 */
package renroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.lanrivex.LanriVexPlugin;

import brivevio.BriveVioPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.runelite.client.RuneLite;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.timetracking.TimeTrackingPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shortestpath.ShortestPathPlugin;

class PortableFarmLauncherTest
{
	@TempDir
	Path folder;

	@Test
	void startsEveryPluginAndPlaysTheWorldFile() throws Exception
	{
		System.setProperty("runelite.dir", folder.toString());
		PortableFarmLauncher.main(new String[] {"--world", "stubs/fernwood-world.json", "--no-loop"});
		try
		{
			// The world file is applied by this tick, so the plug-in list and the session file are
			// only inspected after it.
			RuneLite.tick();
			PluginManager plugins = RuneLite.getInjector().getInstance(PluginManager.class);
			Set<Class<?>> started = new HashSet<>();
			for (Plugin plugin : plugins.getPlugins())
			{
				// The plug-in's class name is the failure message, which names the plug-in that
				// did not start.
				assertTrue(plugins.isPluginActive(plugin), plugin.getClass().getName());
				assertNotNull(plugin.getInjector().getInstance(plugin.getClass()));
				started.add(plugin.getClass());
			}
			// Set equality fails both when an expected plug-in is missing and when an extra one
			// was loaded.
			assertEquals(Set.of(TimeTrackingPlugin.class, RenroRoPlugin.class, LanriVexPlugin.class,
				BriveVioPlugin.class, ShortestPathPlugin.class, RemoteSessionStatePlugin.class), started);

			// The tick logged the example world's main account in, and the plug-ins saw it
			Map<?, ?> state = new Gson().fromJson(Files.readString(folder.resolve("remote-session/fernwood.json")), Map.class);
			assertEquals("LOGGED_IN", state.get("gameState"));
			assertEquals("Fernwood", state.get("player"));
		}
		finally
		{
			RuneLite.shutdown();
			System.clearProperty("runelite.dir");
			// The writer threads can finish their last files after shutdown, so the test joins
			// them before the temp folder is removed.
			RenroRoPluginTest.awaitWriters();
		}
	}
}
