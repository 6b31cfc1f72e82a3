/*
 * Follows the remote-session state file through the plug-in's life. The file is written at start
 * from an empty world, rewritten after the world file changes and a tick runs, and rewritten again
 * on shutdown.
 */
package renroro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteSessionStatePluginTest
{
	@TempDir
	Path folder;

	@Test
	void writesStateOnStartChangeAndStop() throws Exception
	{
		Path world = folder.resolve("world.json");
		Path state = folder.resolve("remote-session/fernwood.json");
		// An empty JSON world yields the LOGIN_SCREEN state asserted first.
		Files.writeString(world, "{}");
		System.setProperty("runelite.dir", folder.toString());
		ExternalPluginManager.loadBuiltin(RemoteSessionStatePlugin.class);
		RuneLite.main(new String[] {"--world", world.toString(), "--no-loop"});
		try
		{
			assertEquals("LOGIN_SCREEN", read(state).get("gameState"));

			// The new world is only checked after the following tick, which is what makes the
			// plug-in rewrite the file.
			Files.writeString(world, "{\"gameState\": \"LOGGED_IN\", \"player\": {\"name\": \"Fernwood\"}}");
			RuneLite.tick();
			assertEquals("LOGGED_IN", read(state).get("gameState"));
			assertEquals("Fernwood", read(state).get("player"));
		}
		finally
		{
			RuneLite.shutdown();
			System.clearProperty("runelite.dir");
		}
		// These checks sit after the finally block because the STOPPED state and the cleared
		// player only appear once shutdown has run.
		assertEquals("STOPPED", read(state).get("gameState"));
		assertNull(read(state).get("player"));
	}

	private static Map<?, ?> read(Path file) throws Exception
	{
		// Gson parses an untyped JSON object into a Map, so string values compare directly with
		// the expected strings.
		return new Gson().fromJson(Files.readString(file), Map.class);
	}
}
