/*
 * Decides which single settings tip, if any, to show in the chat box when a setup is opened, and
 * records each tip it gives. onSetupOpened checks the showTips setting and the login state, parses
 * the setup's options JSON into SetupOptions, and copies the plugin's settings into PickerOptions.
 * It hands both to choose, which walks the Tip constants in declaration order. It returns the
 * first tip that applies and whose key in the lanrivex config group is still unset. The chosen
 * tip's key is written, then its text is queued as a console chat line.
 */
package com.lanrivex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.chat.ChatColorType;
import net.runelite.client.chat.ChatMessageBuilder;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.config.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the user a tip in the chat box, once each, about settings that would help with the setup
 * they just opened.
 *
 * The decision is made on plain flags parsed from the setup's options JSON and the plugin's own
 * settings, with everything Client-touching kept in onSetupOpened.
 */
@Singleton
public class SetupTips
{
	private static final Logger log = LoggerFactory.getLogger(SetupTips.class);

	/**
	 * Joined with a tip's lowercased constant name by Tip.key to make its config key, such as
	 * tipShown_filter_bank.
	 */
	static final String KEY_SHOWN_PREFIX = "tipShown_";

	/** Spellbook names, indexed by a setup's spellbook option. */
	private static final String[] SPELLBOOKS = {"Standard", "Ancient", "Lunar", "Arceuus"};

	private final Client client;
	private final ConfigManager configManager;
	private final ChatMessageManager chatMessageManager;
	private final LanriVexConfig config;
	private final Gson gson;

	/** A setup's own options, read back out of its JSON. */
	static final class SetupOptions
	{
		/**
		 * Read from the JSON keys fb and hd, and false when a key is absent.
		 */
		final boolean filterBank;
		final boolean highlightDifferences;
		/** Index into SPELLBOOKS; 0 when the JSON has none. */
		final int spellbook;
		final boolean hasNotes;

		SetupOptions(boolean filterBank, boolean highlightDifferences, int spellbook, boolean hasNotes)
		{
			this.filterBank = filterBank;
			this.highlightDifferences = highlightDifferences;
			this.spellbook = spellbook;
			this.hasNotes = hasNotes;
		}

		/**
		 * Returns null when the text is null or can't be read as a JSON object.
		 */
		static SetupOptions parse(Gson gson, String json)
		{
			// Missing keys fall back to false or 0. A present key of the wrong shape throws from
			// getAs* and ends up in the catch below, so a malformed option yields no tips at all
			// rather than partial options.
			try
			{
				JsonObject obj = json == null ? null : gson.fromJson(json, JsonObject.class);
				if (obj == null)
				{
					return null;
				}
				return new SetupOptions(
					obj.has("fb") && obj.get("fb").getAsBoolean(),
					obj.has("hd") && obj.get("hd").getAsBoolean(),
					obj.has("sb") ? obj.get("sb").getAsInt() : 0,
					// Only non-blank text counts as notes.
					obj.has("notes") && obj.get("notes").isJsonPrimitive()
						&& !obj.get("notes").getAsString().trim().isEmpty());
			}
			catch (RuntimeException e)
			{
				// The null return makes onSetupOpened leave without showing a tip.
				log.debug("Couldn't read a setup's options", e);
				return null;
			}
		}
	}

	/** The plugin's own settings, at the time the setup was opened. */
	static final class PickerOptions
	{
		/**
		 * A plain copy of three config values, so applies and choose can be run without touching
		 * Client or ConfigManager.
		 */
		final boolean highlightDifferences;
		final boolean showSpellbook;
		final boolean showNotes;

		PickerOptions(boolean highlightDifferences, boolean showSpellbook, boolean showNotes)
		{
			this.highlightDifferences = highlightDifferences;
			this.showSpellbook = showSpellbook;
			this.showNotes = showNotes;
		}
	}

	/**
	 * One tip per setting worth knowing about, in priority order. Each says what the setting does and
	 * where to turn it on, and each is shown once.
	 */
	enum Tip
	{
		/**
		 * The only tip that depends on nothing but the setup's own options.
		 */
		FILTER_BANK
		{
			@Override
			boolean applies(SetupOptions options, PickerOptions config)
			{
				return !options.filterBank;
			}

			@Override
			String text(String setupName, SetupOptions options)
			{
				return setupName + " doesn't filter the bank. Turn on Filter bank for it in Inventory "
					+ "Setups, and opening it shows just its items in the bank.";
			}
		},

		// Only said when the plugin's own highlight setting is on.
		HIGHLIGHT_DIFFERENCES
		{
			@Override
			boolean applies(SetupOptions options, PickerOptions config)
			{
				return config.highlightDifferences && !options.highlightDifferences;
			}

			@Override
			String text(String setupName, SetupOptions options)
			{
				return "Turn on Highlight differences for " + setupName + " in Inventory Setups, and "
					+ "the items you haven't got yet are outlined in the bank.";
			}
		},

		SHOW_SPELLBOOK
		{
			@Override
			boolean applies(SetupOptions options, PickerOptions config)
			{
				// Spellbook 0 never gets this tip. The range check also keeps the SPELLBOOKS
				// lookup in text in bounds: sb 3 names Arceuus, while sb 4 or -1 makes the tip not
				// apply.
				return !config.showSpellbook
					&& options.spellbook > 0 && options.spellbook < SPELLBOOKS.length;
			}

			@Override
			String text(String setupName, SetupOptions options)
			{
				return setupName + " is for the " + SPELLBOOKS[options.spellbook] + " spellbook. Turn "
					+ "on Show spellbook in Inventory Setups Picker's settings to see in the bank when "
					+ "you're on another.";
			}
		},

		SHOW_NOTES
		{
			@Override
			boolean applies(SetupOptions options, PickerOptions config)
			{
				// hasNotes is already false for blank or non-primitive notes, so whitespace-only
				// notes never prompt this tip.
				return !config.showNotes && options.hasNotes;
			}

			@Override
			String text(String setupName, SetupOptions options)
			{
				return setupName + " has notes. Turn on Show notes in Inventory Setups Picker's "
					+ "settings to read them beside the list.";
			}
		};

		/** Whether this tip is worth saying, given a setup's own options and the plugin's. */
		abstract boolean applies(SetupOptions options, PickerOptions config);

		/** What to tell the user, naming the setup they opened. */
		abstract String text(String setupName, SetupOptions options);

		/** The config key this tip is recorded under, once shown. */
		String key()
		{
			// For SHOW_NOTES this gives tipShown_show_notes; renaming a constant changes its key,
			// so a tip already shown would be shown again.
			return KEY_SHOWN_PREFIX + name().toLowerCase();
		}
	}

	/**
	 * Picks the first tip, in priority order, that applies and hasn't been shown yet, or null if none.
	 */
	static Tip choose(SetupOptions options, PickerOptions config, Predicate<Tip> shown)
	{
		// Tip.values() is in declaration order, so FILTER_BANK wins over the rest whenever it
		// applies and is unshown. An already shown tip that still applies lets the next one
		// through, one per opening.
		for (Tip tip : Tip.values())
		{
			// Because applies is tested first, the shown predicate is only asked about tips that
			// apply.
			if (tip.applies(options, config) && !shown.test(tip))
			{
				return tip;
			}
		}
		return null;
	}

	@Inject
	SetupTips(Client client, ConfigManager configManager, ChatMessageManager chatMessageManager,
		LanriVexConfig config, Gson gson)
	{
		this.client = client;
		this.configManager = configManager;
		this.chatMessageManager = chatMessageManager;
		this.config = config;
		this.gson = gson;
	}

	/**
	 * Called when a setup is opened; shows at most one tip in the chat box.
	 */
	public void onSetupOpened(String setupName, String optionsJson)
	{
		// Tips only go out while logged in, where the chat box can show them.
		if (!config.showTips() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}

		SetupOptions options = SetupOptions.parse(gson, optionsJson);
		if (options == null)
		{
			return;
		}

		// Any stored value under the key counts as shown, whatever it is. Only a missing key
		// leaves a tip available.
		Tip tip = choose(options,
			new PickerOptions(config.highlightDifferences(), config.showSpellbook(), config.showNotes()),
			t -> configManager.getConfiguration("lanrivex", t.key()) != null);
		if (tip == null)
		{
			return;
		}

		// Recorded before the message is queued, so the tip isn't shown again.
		configManager.setConfiguration("lanrivex", tip.key(), true);

		// The prefix is in the highlight colour and the tip text is in the normal colour.
		chatMessageManager.queue(QueuedMessage.builder()
			.type(ChatMessageType.CONSOLE)
			.runeLiteFormattedMessage(new ChatMessageBuilder()
				.append(ChatColorType.HIGHLIGHT).append("Inventory Setups Picker tip: ")
				.append(ChatColorType.NORMAL).append(tip.text(setupName, options))
				.build())
			.build());
	}
}
