/*
 * The setups picker. It reads the saved setups from the setups plug-in's config group in their
 * stored order, hands them to PickerLayout, which draws them beside the open bank, and turns the
 * host's key and mouse input into filtering, scrolling and choosing. A click on the search field
 * starts typing, which ChatboxKeyGuard backs by holding the chatbox's keys; Escape, Enter, a
 * choice, a click elsewhere or the bank closing ends it. Choosing a row, or Enter for the first
 * one, asks the setups plug-in to open that setup with an inventory-setups view message, gives its
 * highlight to DifferencesOverlay and lets SetupTips say one tip. A setup opened elsewhere is
 * followed through RecentTagTracker, so what it still needs is outlined as well.
 */
package com.lanrivex;

import com.google.gson.Gson;
import com.google.inject.Provides;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.events.GameTick;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
	name = "Inventory Setups Picker",
	description = "Pick a saved inventory setup from a list beside the bank",
	tags = {"bank", "inventory", "setups"}
)
public class LanriVexPlugin extends Plugin
{
	// Where and how the setups plug-in stores its setups.
	private static final String SETUPS_GROUP = "renroro";
	private static final String ORDER_KEY = "setupsOrderV3_";
	private static final String SETUP_PREFIX = "setupsV3_";

	private static final int BANK_ITEMS = 786444;

	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private ConfigManager configManager;
	@Inject private EventBus eventBus;
	@Inject private OverlayManager overlayManager;
	@Inject private KeyManager keyManager;
	@Inject private MouseManager mouseManager;
	@Inject private Gson gson;
	@Inject private PickerLayout picker;
	@Inject private PickerStyle style;
	@Inject private DifferencesOverlay differences;
	@Inject private SetupTips tips;
	@Inject private ChatboxKeyGuard keyGuard;

	/** The setups plug-in's active setup, to notice one opened elsewhere. */
	private final RecentTagTracker activeSetup = new RecentTagTracker();

	// Keys reach the filter only while typing, and are then kept from the game.
	private final KeyAdapter keys = new KeyAdapter()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			if (!picker.isTyping())
			{
				return;
			}
			char c = e.getKeyChar();
			if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c))
			{
				picker.setFilter(picker.getFilter() + c);
			}
			e.consume();
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if (!picker.isTyping())
			{
				return;
			}
			String filter = picker.getFilter();
			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && !filter.isEmpty())
			{
				picker.setFilter(filter.substring(0, filter.length() - 1));
			}
			else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				typing(false);
			}
			else if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				List<PickerLayout.Setup> matching = picker.matching();
				if (!matching.isEmpty())
				{
					choose(matching.get(0));
				}
			}
			e.consume();
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (picker.isTyping())
			{
				e.consume();
			}
		}
	};

	// Clicks and wheel turns over the picker are its own; a click elsewhere ends typing.
	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!picker.contains(e.getPoint()))
			{
				if (picker.isTyping())
				{
					typing(false);
				}
				return;
			}
			e.consume();
			typing(picker.inField(e.getPoint()));
			picker.scroll(picker.arrowAt(e.getPoint()));
			PickerLayout.Setup setup = picker.rowAt(e.getPoint());
			if (setup != null)
			{
				choose(setup);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (picker.contains(e.getPoint()))
			{
				e.consume();
			}
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (picker.contains(e.getPoint()))
			{
				e.consume();
			}
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			if (picker.contains(e.getPoint()))
			{
				picker.scroll(e.getWheelRotation());
				e.consume();
			}
		}
	};

	@Provides
	LanriVexConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(LanriVexConfig.class);
	}

	@Override
	protected void startUp()
	{
		activeSetup.reset();
		loadSetups();
		overlayManager.add(picker);
		overlayManager.add(differences);
		keyManager.registerKeyListener(keys);
		mouseManager.registerMouseListener(mouse);
		mouseManager.registerMouseWheelListener(mouse);
	}

	@Override
	protected void shutDown()
	{
		keyManager.unregisterKeyListener(keys);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(mouse);
		overlayManager.remove(picker);
		overlayManager.remove(differences);
		picker.setTyping(false);
		clientThread.invokeLater(keyGuard::restore);
		differences.setHighlight(null);
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		style.onConfigChanged(event.getGroup(), event.getKey());
		if (SETUPS_GROUP.equals(event.getGroup()) && event.getKey().startsWith("setups"))
		{
			loadSetups();
		}
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		var bank = client.getWidget(BANK_ITEMS);
		if (bank == null || bank.isHidden())
		{
			picker.setTyping(false);
		}
		keyGuard.sync(picker.isTyping());

		var reply = new HashMap<String, Object>();
		eventBus.post(new PluginMessage("inventory-setups", "get-active-setup", reply));
		String active = Objects.toString(reply.get("activeSetup"), "");
		if (activeSetup.observe(active))
		{
			PickerLayout.Setup setup = picker.find(active);
			if (setup != null)
			{
				differences.setHighlight(SetupHighlight.parse(gson, setup.json));
				picker.setOpened(setup);
			}
		}
	}

	private void loadSetups()
	{
		List<PickerLayout.Setup> setups = new ArrayList<>();
		String order = configManager.getConfiguration(SETUPS_GROUP, ORDER_KEY);
		for (String id : order == null ? new String[0] : gson.fromJson(order, String[].class))
		{
			String json = configManager.getConfiguration(SETUPS_GROUP, SETUP_PREFIX + id);
			PickerLayout.Setup setup = json == null ? null : PickerLayout.Setup.parse(gson, json);
			if (setup != null)
			{
				setups.add(setup);
			}
		}
		picker.setSetups(setups);
	}

	// Input arrives off the client thread; what touches the game waits for it.
	private void typing(boolean typing)
	{
		picker.setTyping(typing);
		clientThread.invokeLater(() -> keyGuard.sync(picker.isTyping()));
	}

	private void choose(PickerLayout.Setup setup)
	{
		typing(false);
		clientThread.invokeLater(() -> open(setup));
	}

	private void open(PickerLayout.Setup setup)
	{
		eventBus.post(new PluginMessage("inventory-setups", "view", Map.of("setup", setup.name)));
		differences.setHighlight(SetupHighlight.parse(gson, setup.json));
		picker.setOpened(setup);
		tips.onSetupOpened(setup.name, setup.json);
	}
}
