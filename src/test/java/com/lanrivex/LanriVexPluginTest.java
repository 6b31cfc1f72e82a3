/*
 * Drives the setup picker plug-in inside a started host, on a world with a whip in an open bank
 * and nothing carried. start writes that world, loads only the picker, records the setup named by
 * each view message and saves setups under the keys the setups plug-in reads. layout renders a
 * frame so hit tests use current positions, and click scans the game view for the first point a
 * predicate accepts and presses there. The tests cover typing and choosing a row, the flat theme
 * fallback, recomposing a frame for a new size, outlining a missing item, and a tip shown only
 * once.
 */
package com.lanrivex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanriVexPluginTest
{
	// A whip in the bank, nothing carried.
	private static final String WORLD = "{\"gameState\":\"LOGGED_IN\",\"player\":{\"name\":\"Fernwood\",\"x\":3222,\"y\":3218,\"plane\":0},"
		+ "\"bankOpen\":true,\"containers\":{\"95\":[[4151,1]],\"93\":[]}}";
	/**
	 * A single component serves as the source of every synthetic mouse and key event.
	 */
	private static final Canvas SOURCE = new Canvas();

	@TempDir
	Path dir;

	private LanriVexPlugin plugin;
	/**
	 * Setup names taken from each view message, in the order they were posted.
	 */
	private final List<String> views = new ArrayList<>();

	@AfterEach
	void stop()
	{
		RuneLite.shutdown();
	}

	@Test
	void typingFiltersTheListAndChoosingARowOpensThatSetup() throws Exception
	{
		start("{\"name\":\"Vorkath\",\"eq\":[{\"id\":4151}]}", "{\"name\":\"Zulrah\"}");
		// These are the key listeners of widget 10616832 before typing; they are compared again
		// after a row is chosen.
		Object[] chatboxKeys = host(Client.class).getWidget(10616832).getOnKeyListener();

		click(layout()::inField);
		type("ZUL");
		RuneLite.tick();
		// While the field takes typing, the widget's key listener is null.
		assertNull(host(Client.class).getWidget(10616832).getOnKeyListener());
		// Matching ignores case, so ZUL keeps only Zulrah.
		assertEquals(List.of("Zulrah"), layout().matching().stream().map(setup -> setup.name).toList());

		// The layout is captured once, so the predicate tests rows against this rendering.
		PickerLayout picker = layout();
		click(point -> picker.rowAt(point) != null);
		RuneLite.tick();
		assertEquals(List.of("Zulrah"), views);
		// Choosing a row gives back exactly the listeners that were there before typing.
		assertArrayEquals(chatboxKeys, host(Client.class).getWidget(10616832).getOnKeyListener());
	}

	@Test
	void flatThemeFollowsTheColoursAndMatchingFallsBackWithoutSprites() throws Exception
	{
		start();
		host(ConfigManager.class).setConfiguration("lanrivex", "backgroundColor", Color.BLUE);
		// The resource-pack option is on, but the host supplies no sprites, so the style is
		// expected to fall back to the flat frame with the configured background.
		host(ConfigManager.class).setConfiguration("lanrivex", "matchResourcePack", true);
		layout();

		PickerStyle style = plugin.getInjector().getInstance(PickerStyle.class);
		assertEquals(PickerLayout.Frame.FLAT, style.getFrame());
		assertEquals(Color.BLUE, style.getTheme().getBackground());
	}

	@Test
	void aFrameWithoutDividerIsComposedAgainForANewSize()
	{
		BufferedImage sprite = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		sprite.createGraphics().fillRect(0, 0, 4, 4);
		// Every sprite request returns the same opaque four-by-four square.
		PickerSkin skin = new PickerSkin(archive -> sprite);
		skin.paintFrame(new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB).createGraphics(), new Rectangle(40, 40), -1);

		BufferedImage larger = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
		// The frame is painted at 40 and then at 120, so reusing the first composition would leave
		// the larger area partly unpainted.
		skin.paintFrame(larger.createGraphics(), new Rectangle(120, 120), -1);
		// Full alpha at a point past the first size shows that the paint reached the new bounds.
		assertEquals(0xff, larger.getRGB(100, 100) >>> 24);
	}

	@Test
	void aMissingInventoryItemIsOutlined() throws Exception
	{
		// The setup wants a whip in the inventory, but the world has it only in the bank.
		start("{\"name\":\"Whip\",\"hd\":true,\"inv\":[{\"id\":4151,\"q\":1}]}");
		open();

		BufferedImage image = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB);
		plugin.getInjector().getInstance(DifferencesOverlay.class).render(image.createGraphics());
		// These are the bounds of the first child of widget 786444, and the test expects red at
		// their top-left corner.
		var slot = host(Client.class).getWidget(786444).getDynamicChildren()[0].getBounds();
		assertEquals(Color.RED.getRGB(), image.getRGB(slot.x, slot.y));
	}

	@Test
	void aTipIsShownOnceAndNotAgain() throws Exception
	{
		start("{\"name\":\"Whip\",\"hd\":true}");
		open();
		open();

		// Opening the setup twice leaves a single chat message, and the tip's flag is stored in
		// config.
		assertEquals(1, host(ChatMessageManager.class).getMessages().size());
		assertNotNull(host(ConfigManager.class).getConfiguration("lanrivex", "tipShown_filter_bank"));
	}

	// Starts the host with the picker alone, then saves the setups as the setups plug-in stores them.
	private void start(String... setups) throws Exception
	{
		System.setProperty("runelite.dir", dir.toString());
		Files.writeString(dir.resolve("world.json"), WORLD);
		ExternalPluginManager.loadBuiltin(LanriVexPlugin.class);
		RuneLite.main(new String[] {"--world", dir.resolve("world.json").toString(), "--no-loop"});
		plugin = host(PluginManager.class).getPlugins().stream()
			.filter(LanriVexPlugin.class::isInstance).map(LanriVexPlugin.class::cast).findFirst().orElseThrow();
		host(EventBus.class).register(new Object()
		{
			@Subscribe
			public void onPluginMessage(PluginMessage message)
			{
				if ("view".equals(message.getName()))
				{
					views.add((String) message.getData().get("setup"));
				}
			}
		});
		List<String> order = new ArrayList<>();
		for (int i = 0; i < setups.length; i++)
		{
			// Each setup gets the key setupsV3_ plus its index. The order key lists the indices as
			// quoted strings: with two setups it becomes ["0", "1"].
			host(ConfigManager.class).setConfiguration("renroro", "setupsV3_" + i, setups[i]);
			order.add("\"" + i + "\"");
		}
		host(ConfigManager.class).setConfiguration("renroro", "setupsOrderV3_", order.toString());
		// One tick so the plug-in sees the saved setups before the test goes on.
		RuneLite.tick();
	}

	private <T> T host(Class<T> type)
	{
		return RuneLite.getInjector().getInstance(type);
	}

	// The picker as the last frame drew it.
	private PickerLayout layout()
	{
		PickerLayout layout = plugin.getInjector().getInstance(PickerLayout.class);
		// Rendering at 765 by 503, the same area click scans, updates the positions that rowAt and
		// inField test.
		layout.render(new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB).createGraphics());
		return layout;
	}

	private void open() throws Exception
	{
		PickerLayout picker = layout();
		click(point -> picker.rowAt(point) != null);
		RuneLite.tick();
	}

	// Presses the mouse on the first point of the game view that the test accepts.
	private void click(Predicate<Point> where)
	{
		// The scan steps four pixels at a time, row by row, so the hit is the topmost and then
		// leftmost accepted point on that grid.
		for (int y = 0; y < 503; y += 4)
		{
			for (int x = 0; x < 765; x += 4)
			{
				if (where.test(new Point(x, y)))
				{
					// Only a press is sent, with a click count of one.
					host(MouseManager.class).dispatch(new MouseEvent(SOURCE, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
					return;
				}
			}
		}
		throw new AssertionError("nowhere to click");
	}

	private void type(String text)
	{
		for (char c : text.toCharArray())
		{
			// KEY_TYPED with an undefined key code carries just the character.
			host(KeyManager.class).dispatch(new KeyEvent(SOURCE, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		}
	}
}
