package brivevio;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;

import renroro.PortableFarmLauncher;
import renroro.RenroRoPluginTest;

/** The program started the way its users start it, on a world file the test writes and edits. */
final class FarmWorld implements AutoCloseable
{
	final Path file;
	final List<PluginMessage> messages = new ArrayList<>();
	/** Each message as it was posted: name, then "preview" or the setup it opens. */
	final List<String> log = new ArrayList<>();
	final BriveVioPlugin plugin;

	FarmWorld(Path dir, String world) throws Exception
	{
		System.setProperty("runelite.dir", dir.toString());
		file = dir.resolve("world.json");
		Files.writeString(file, world);
		PortableFarmLauncher.main(new String[] {"--world", file.toString(), "--no-loop"});
		host(EventBus.class).register(this);
		SwingUtilities.invokeAndWait(() ->
		{
		});
		plugin = host(PluginManager.class).getPlugins().stream().filter(BriveVioPlugin.class::isInstance)
			.map(BriveVioPlugin.class::cast).findFirst().orElseThrow();
	}

	/** The main account at a tile, Farming 75, no contract assignment, plus the given JSON members. */
	static String world(int x, int y, String more)
	{
		return "{\"gameState\":\"LOGGED_IN\",\"player\":{\"name\":\"Fernwood\",\"x\":" + x + ",\"y\":" + y
			+ ",\"plane\":0},\"skills\":{\"FARMING\":75,\"HUNTER\":50,\"CRAFTING\":50}," + more + "}";
	}

	@Subscribe
	public void onPluginMessage(PluginMessage message)
	{
		messages.add(message);
		log.add(message.getName() + (Boolean.TRUE.equals(message.getData().get("preview")) ? " preview"
			: message.getName().equals("view") ? " " + message.getData().get("setup") : ""));
	}

	<T> T host(Class<T> type)
	{
		return RuneLite.getInjector().getInstance(type);
	}

	void play(String world) throws Exception
	{
		Files.writeString(file, world);
		tick(1);
	}

	void tick(int ticks) throws Exception
	{
		for (int i = 0; i < ticks; i++)
		{
			step();
		}
	}

	// One tick, then what it handed to the Swing thread, so the panel shows the tick's state
	private static void step() throws Exception
	{
		RuneLite.tick();
		SwingUtilities.invokeAndWait(() ->
		{
		});
	}

	/** Ticks at the game's pace until done holds: travel questions to the path plug-in are paced in seconds. */
	void until(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(600);
			step();
		}
		if (!done.getAsBoolean())
		{
			fail("Gave up waiting; status: " + texts().get(0));
		}
	}

	BriveVioPanel panel()
	{
		return (BriveVioPanel) host(ClientToolbar.class).getNavigationButtons().stream()
			.filter(button -> button.getTooltip().equals("Farm Run Companion")).findFirst().orElseThrow().getPanel();
	}

	/** The panel's status, steps, upcoming stops and checklist. */
	List<String> texts()
	{
		return components(panel(), JTextArea.class).stream().map(JTextArea::getText).collect(Collectors.toList());
	}

	/** The panel button whose text or tooltip starts with the label. */
	AbstractButton button(String label)
	{
		return components(panel(), AbstractButton.class).stream().filter(button -> button.getText() != null
			&& button.getText().replace("<html><center>", "").startsWith(label)
			|| label.equals(button.getToolTipText())).findFirst().orElseThrow();
	}

	String tip(String label)
	{
		return Objects.toString(button(label).getToolTipText(), "");
	}

	/** Clicks as a person does, then lets the client thread run what the click queued. */
	void click(String label) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> button(label).doClick());
		tick(1);
	}

	static <T> List<T> components(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents())
		{
			if (type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			if (child instanceof Container)
			{
				found.addAll(components((Container) child, type));
			}
		}
		return found;
	}

	@Override
	public void close()
	{
		RuneLite.shutdown();
		System.clearProperty("runelite.dir");
		try
		{
			RenroRoPluginTest.awaitWriters();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
