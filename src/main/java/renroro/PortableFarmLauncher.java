/*
 * Registers the plugin classes as built-ins before handing the arguments to the RuneLite client
 * entry point.
 */
package renroro;

import com.lanrivex.LanriVexPlugin;

import brivevio.BriveVioPlugin;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

import shortestpath.ShortestPathPlugin;

/** Starts RuneLite with these plugins loaded as built-ins. */
public final class PortableFarmLauncher
{
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(
			RenroRoPlugin.class,
			LanriVexPlugin.class,
			BriveVioPlugin.class,
			ShortestPathPlugin.class,
			RemoteSessionStatePlugin.class
		);
		RuneLite.main(args);
	}
}
