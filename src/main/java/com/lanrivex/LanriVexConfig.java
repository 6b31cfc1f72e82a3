/*
 * The picker's settings in the lanrivex group: the outline of what an opened setup still needs,
 * the flat colours or resource-pack matching, and the tips with the two extras they point to. The
 * tips record themselves in the same group under tipShown_ keys, which are not items here.
 */
package com.lanrivex;

import java.awt.Color;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * Saved choices are stored under this group and each item's keyName, so renaming either leaves
 * them behind. LanriVexPlugin passes every change, with its group and key, to PickerStyle.
 */
@ConfigGroup("lanrivex")
public interface LanriVexConfig extends Config
{
	@ConfigItem(
		keyName = "highlightDifferences",
		name = "Highlight differences",
		description = "Outline in the bank the items the opened setup still needs.",
		position = 0
	)
	default boolean highlightDifferences()
	{
		return true;
	}

	/**
	 * Off, the outline takes the setup's own highlight colour.
	 */
	@ConfigItem(
		keyName = "overrideDifferenceColor",
		name = "Override difference colour",
		description = "Outline differences in the colour below instead of the setup's own.",
		position = 1
	)
	default boolean overrideDifferenceColor()
	{
		return false;
	}

	@ConfigItem(
		keyName = "differenceColor",
		name = "Difference colour",
		description = "The outline colour when overriding the setup's own.",
		position = 2
	)
	default Color differenceColor()
	{
		return SetupHighlight.DEFAULT_COLOR;
	}

	@ConfigItem(
		keyName = "matchResourcePack",
		name = "Match resource pack",
		description = "Draw the picker in the game's frame from the current sprites instead of the colours below.",
		position = 3
	)
	default boolean matchResourcePack()
	{
		return false;
	}

	@ConfigItem(
		keyName = "backgroundColor",
		name = "Background",
		description = "The picker's background.",
		position = 4
	)
	default Color backgroundColor()
	{
		return PickerTheme.DEFAULT_BACKGROUND;
	}

	@ConfigItem(
		keyName = "headerColor",
		name = "Search field",
		description = "The search field and the scrollbar track.",
		position = 5
	)
	default Color headerColor()
	{
		// In the flat frame this fills the search field and, only when the rows overflow, the
		// scrollbar track.
		return PickerTheme.DEFAULT_HEADER;
	}

	@ConfigItem(
		keyName = "borderColor",
		name = "Border",
		description = "The picker's edges and divider.",
		position = 6
	)
	default Color borderColor()
	{
		// The flat frame draws its outer edge, the divider under the search field and, while not
		// typing, the field's edge in this colour.
		return PickerTheme.DEFAULT_BORDER;
	}

	@ConfigItem(
		keyName = "accentColor",
		name = "Accent",
		description = "The focused search field and the scrollbar.",
		position = 7
	)
	default Color accentColor()
	{
		// The flat frame edges the field in this colour while typing, fills the scrollbar thumb
		// with it and outlines the arrows with it.
		return PickerTheme.DEFAULT_ACCENT;
	}

	@ConfigItem(
		keyName = "textColor",
		name = "Text",
		description = "The setup names and search text.",
		position = 8
	)
	default Color textColor()
	{
		// PickerLayout draws all text in the theme's text colour in both frames. The other four
		// colours are painted directly only in the flat frame.
		return PickerTheme.DEFAULT_TEXT;
	}

	@ConfigItem(
		keyName = "showTips",
		name = "Show tips",
		description = "On opening a setup, say once in the chat box about a setting that would help with it.",
		position = 9
	)
	default boolean showTips()
	{
		return true;
	}

	@ConfigItem(
		keyName = "showSpellbook",
		name = "Show spellbook",
		description = "Under the list, name the opened setup's spellbook while you are on another.",
		position = 10
	)
	default boolean showSpellbook()
	{
		// The line appears only for a stored spellbook from 0 to 3 that differs from the current
		// spellbook varbit. Each footer line takes 14 pixels from the list.
		return false;
	}

	@ConfigItem(
		keyName = "showNotes",
		name = "Show notes",
		description = "Under the list, show the opened setup's notes.",
		position = 11
	)
	default boolean showNotes()
	{
		// Notes split on newlines into one footer line each, and blank notes add none. Three lines
		// take 42 pixels, but the list keeps at least one 22-pixel row.
		return false;
	}
}
