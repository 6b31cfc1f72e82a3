/*
 * Supplies game sprites as trimmed images to PickerSkin, preferring the client's sprite overrides
 * over the sprite cache, and tracks a line colour read from a game widget. Images are cached per
 * sprite id. refresh does its work at most once per game cycle. It clears the cache when a theme
 * setting changed or when an override differs from the one an image was built from. Each clearing
 * bumps the version, so holders of derived images can tell.
 */
package com.lanrivex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.SpritePixels;

@Singleton
public class GameSprites implements PickerSkin.Sprites
{
	private static final Color DEFAULT_LINE = new Color(0x2e2b23);
	private static final Set<String> THEME_GROUPS = new HashSet<>(Arrays.asList("resourcepacks", "interfaceStyles"));
	private static final String RUNELITE_GROUP = "runelite";
	private static final Set<String> THEME_PLUGIN_KEYS = new HashSet<>(Arrays.asList("resourcepacksplugin", "interfacestylesplugin"));

	private final Client client;
	private final Map<Integer, BufferedImage> sprites = new HashMap<>();
	/**
	 * The override each cached image was built from, or null when it came from the sprite cache;
	 * overridesChanged compares against it.
	 */
	private final Map<Integer, SpritePixels> sources = new HashMap<>();
	// Failed lookups, keyed by the cycle they failed in, so a missing sprite is retried at most once per cycle.
	private final Map<Integer, Integer> missing = new HashMap<>();
	private int version;

	// Set by theme-related config changes; the cache is dropped on the next refresh.
	private volatile boolean invalidated;

	private int refreshedCycle = -1;
	private Color line = DEFAULT_LINE;

	@Inject
	GameSprites(Client client)
	{
		this.client = client;
	}

	@Override
	public BufferedImage get(int spriteId)
	{
		var cached = sprites.get(spriteId);
		if (cached != null)
		{
			return cached;
		}
		var failedAt = missing.get(spriteId);
		// Until refresh moves to a new cycle, a failed id returns null without another lookup;
		// before the first refresh the cycle is -1.
		if (failedAt != null && failedAt == refreshedCycle)
		{
			return null;
		}
		var source = override(spriteId);
		var sheet = source != null ? source : fromCache(spriteId);
		if (sheet == null)
		{
			missing.put(spriteId, refreshedCycle);
			return null;
		}
		// A zero-size sheet is stored as PickerSkin.EMPTY instead of being converted, and is
		// cached like any other result.
		var image = sheet.getWidth() > 0 && sheet.getHeight() > 0 ? PickerSkin.trim(sheet.toBufferedImage()) : PickerSkin.EMPTY;
		missing.remove(spriteId);
		sprites.put(spriteId, image);
		sources.put(spriteId, source);
		return image;
	}

	private SpritePixels override(int spriteId)
	{
		var overrides = client.getSpriteOverrides();
		return overrides == null ? null : overrides.get(spriteId);
	}

	private SpritePixels fromCache(int spriteId)
	{
		var index = client.getIndexSprites();
		if (index == null)
		{
			return null;
		}
		var sheet = client.getSprites(index, spriteId, 0);
		return sheet == null || sheet.length == 0 ? null : sheet[0];
	}

	public int getCycle()
	{
		return refreshedCycle;
	}

	public int getVersion()
	{
		return version;
	}

	public Color getLine()
	{
		return line;
	}

	public void refresh()
	{
		var cycle = client.getGameCycle();
		if (cycle == refreshedCycle)
		{
			return;
		}
		refreshedCycle = cycle;
		if (invalidated || overridesChanged())
		{
			invalidated = false;
			// Theme or sprite overrides changed: drop every cached sprite and bump the version.
			sprites.clear();
			sources.clear();
			missing.clear();
			version++;
		}

		// Follow the text colour of this game widget for the line colour.
		var reading = client.getWidget(786443);
		// Only the RGB part is compared and kept, so a difference in alpha alone does not create a
		// new Color.
		if (reading != null && !reading.isHidden() && (reading.getTextColor() & 0xffffff) != (line.getRGB() & 0xffffff))
		{
			line = new Color(reading.getTextColor() & 0xffffff);
		}
	}

	// Whether the override for any cached sprite differs from the one the cached image was built from.
	private boolean overridesChanged()
	{
		var overrides = client.getSpriteOverrides();
		for (var entry : sources.entrySet())
		{
			var current = overrides == null ? null : overrides.get(entry.getKey());
			// This compares identity: any replaced override object counts as a change, and so does
			// an override appearing for a sprite first read from the cache, or one disappearing.
			if (current != entry.getValue())
			{
				return true;
			}
		}
		return false;
	}

	// Theme plugin settings, or toggling a theme plugin, invalidate the cached sprites.
	public void onConfigChanged(String group, String key)
	{
		// && binds tighter than ||, so every key in the two theme groups counts, while in the
		// runelite group only the two plugin toggle keys do.
		if (THEME_GROUPS.contains(group) || RUNELITE_GROUP.equals(group) && THEME_PLUGIN_KEYS.contains(key))
		{
			invalidated = true;
		}
	}
}
