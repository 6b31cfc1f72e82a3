/*
 * Publishes the client's login state as a small JSON file in a folder under the RuneLite
 * directory. It writes on startup, on every game state change and on every fifth game tick, and on
 * shutdown it writes STOPPED with no player. Each write records the state, the local player name,
 * whether the click-to-play screen is showing, a millisecond timestamp and the process id.
 */
package renroro;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
	name = "Remote Session State",
	description = "Exposes RuneLite login state to the local Moonlight launcher",
	enabledByDefault = true,
	hidden = true
)
public final class RemoteSessionStatePlugin extends Plugin
{
	private static final Logger LOG = LoggerFactory.getLogger(RemoteSessionStatePlugin.class);
	private static final String ACCOUNT = "Fernwood";

	@Inject
	private Client client;
	@Inject
	private Gson gson;

	private Path directory;
	private Path statusFile;

	@Override
	protected void startUp()
	{
		directory = RuneLite.RUNELITE_DIR.toPath().resolve("remote-session");
		statusFile = directory.resolve("fernwood.json");
		publish(client.getGameState());
	}

	@Override
	protected void shutDown()
	{
		publishState("STOPPED", null, false);
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		publish(event.getGameState());
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		// Republishes even without a state change, so the timestamp keeps advancing while the
		// client runs.
		if (client.getTickCount() % 5 == 0)
		{
			publish(client.getGameState());
		}
	}

	private void publish(GameState gameState)
	{
		String player = client.getLocalPlayer() == null ? null : client.getLocalPlayer().getName();
		Widget clickToPlay = client.getWidget(WidgetInfo.LOGIN_CLICK_TO_PLAY_SCREEN);
		boolean clickToPlayVisible = clickToPlay != null && !clickToPlay.isHidden();
		publishState(gameState == null ? "UNKNOWN" : gameState.name(), player, clickToPlayVisible);
	}

	private void publishState(String gameState, String player, boolean clickToPlayVisible)
	{
		// Nothing is written until startUp has set the paths.
		if (statusFile == null)
		{
			return;
		}

		Map<String, Object> status = new LinkedHashMap<>();
		status.put("schema", 2);
		status.put("launcherAccount", ACCOUNT);
		status.put("gameState", gameState);
		status.put("player", player);
		status.put("clickToPlayVisible", clickToPlayVisible);
		status.put("timestampMs", System.currentTimeMillis());
		status.put("pid", ProcessHandle.current().pid());

		try
		{
			Files.createDirectories(directory);
			// Write to a temporary file first so readers never see a partial file
			Path temporary = Files.createTempFile(directory, ".state-", ".tmp");
			try
			{
				Files.writeString(temporary, gson.toJson(status));
				// REPLACE_EXISTING lets each write overwrite the last status; if the atomic move
				// throws, the exception is logged and the old file stays.
				Files.move(temporary, statusFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			}
			finally
			{
				// After a successful move the temporary file no longer exists, so this removes it
				// only when writing or moving failed.
				Files.deleteIfExists(temporary);
			}
		}
		catch (Exception exception)
		{
			LOG.warn("Unable to publish remote RuneLite session state", exception);
		}
	}
}
