/*
 * Stand-in of the host's entry point for this project. main builds the injector of the host's
 * services, creates and starts the host's own Time Tracking plug-in and every plug-in registered
 * with ExternalPluginManager.loadBuiltin, then runs the client thread: a cycle every 20 ms runs the
 * queued client-thread tasks, and every 600 ms a game tick first plays the world file named by
 * "--world FILE". With a display a window shows the game and the plug-ins' panels; closing it stops
 * the plug-ins and exits. "--no-loop" starts no thread and no window: the caller steps the game with
 * tick() and ends it with shutdown().
 */
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameTick;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.timetracking.TimeTrackingPlugin;
import net.runelite.client.util.Text;
import net.runelite.http.api.RuneLiteAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RuneLite
{
	private static final Logger log = LoggerFactory.getLogger(RuneLite.class);
	private static final long TICK_MILLIS = 600;
	private static final long CYCLE_MILLIS = 20;

	/** The client folder: the runelite.dir system property, else ~/.runelite; read again at each start. */
	public static File RUNELITE_DIR = folder();

	private static Injector injector;
	private static GameClient client;
	private static EventBus eventBus;
	private static ClientThread clientThread;
	private static ChatMessageManager chatMessageManager;
	private static PluginManager pluginManager;
	private static GameWindow window;
	private static Thread thread;
	private static volatile boolean running;
	// Queued chat messages already moved into the chatbox
	private static int shownMessages;

	private RuneLite()
	{
	}

	private static File folder()
	{
		return new File(System.getProperty("runelite.dir", System.getProperty("user.home") + File.separator + ".runelite"));
	}

	public static void main(String[] args) throws Exception
	{
		Path world = null;
		boolean loop = true;
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--world") && i + 1 < args.length)
			{
				world = Paths.get(args[++i]);
			}
			else if (args[i].equals("--no-loop"))
			{
				loop = false;
			}
		}
		RUNELITE_DIR = folder();
		RUNELITE_DIR.mkdirs();
		GameClient game = new GameClient(world);
		client = game;
		shownMessages = 0;
		injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(game);
			binder.bind(Gson.class).toInstance(RuneLiteAPI.GSON);
		});
		eventBus = injector.getInstance(EventBus.class);
		clientThread = injector.getInstance(ClientThread.class);
		chatMessageManager = injector.getInstance(ChatMessageManager.class);
		pluginManager = injector.getInstance(PluginManager.class);

		List<Class<? extends Plugin>> plugins = new ArrayList<>();
		plugins.add(TimeTrackingPlugin.class);
		plugins.addAll(ExternalPluginManager.takeBuiltin());
		pluginManager.loadPlugins(plugins);
		pluginManager.startPlugins();

		window = new GameWindow(game, injector, world);
		if (!loop)
		{
			return;
		}
		if (!GraphicsEnvironment.isHeadless())
		{
			SwingUtilities.invokeAndWait(() -> window.open(() -> new Thread(() ->
			{
				shutdown();
				System.exit(0);
			}, "Shutdown").start()));
		}
		running = true;
		thread = new Thread(RuneLite::run, "Client");
		thread.start();
	}

	// The client thread: a cycle every 20 ms, a game tick every 600 ms, a frame drawn after each.
	private static void run()
	{
		long nextTick = System.currentTimeMillis();
		while (running)
		{
			if (System.currentTimeMillis() >= nextTick)
			{
				nextTick += TICK_MILLIS;
				step();
			}
			else
			{
				cycle();
			}
			window.frame();
			try
			{
				Thread.sleep(CYCLE_MILLIS);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** The host's injector; plug-ins hold child injectors of it. Null before the first start and after shutdown. */
	public static Injector getInjector()
	{
		return injector;
	}

	/**
	 * One game tick, on the calling thread, after the tasks already queued on the Swing thread have
	 * run: for a host started with "--no-loop".
	 */
	public static void tick() throws Exception
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeAndWait(() ->
			{
			});
		}
		step();
	}

	/** Paints one frame of the game view, as the window shows it, onto the graphics. */
	public static void paint(Graphics2D graphics)
	{
		window.paint(graphics);
	}

	// Plays the world file's changes, counts the tick, posts GameTick, then runs a cycle.
	private static void step()
	{
		for (Object event : client.reload())
		{
			eventBus.post(event);
		}
		client.advanceTick();
		eventBus.post(new GameTick());
		cycle();
	}

	// Moves newly queued chat messages into the chatbox, posting each, then runs the queued tasks.
	private static void cycle()
	{
		client.advanceCycle();
		List<QueuedMessage> messages = chatMessageManager.getMessages();
		for (; shownMessages < messages.size(); shownMessages++)
		{
			QueuedMessage message = messages.get(shownMessages);
			client.chatLines.add(Text.removeTags(message.getRuneLiteFormattedMessage()));
			eventBus.post(new ChatMessage(message.getType() == null ? ChatMessageType.CONSOLE : message.getType(),
				message.getRuneLiteFormattedMessage()));
		}
		clientThread.runQueued();
	}

	/**
	 * Stops the client thread, stops every plug-in and runs the client-thread tasks their shutDown
	 * queued. The host is gone afterwards.
	 */
	public static synchronized void shutdown()
	{
		if (injector == null)
		{
			return;
		}
		running = false;
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		thread = null;
		pluginManager.stopPlugins();
		clientThread.runQueued();
		injector = null;
	}
}
