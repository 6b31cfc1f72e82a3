/*
 * Holds the current theme and optional skin, and rebuilds them in refresh when marked stale or
 * when the sprite source has moved on. With resource-pack matching off, the theme comes from the
 * configured colours. With it on, a PickerSkin is built from the sprites and, if complete,
 * supplies the background, field and line colours. An incomplete set leaves the skin null and the
 * configured colours in use, and is retried on each new sprite cycle for five seconds, then no
 * sooner than two seconds apart.
 */
package com.lanrivex;

import java.awt.Color;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Decides how the panel is styled and framed: the configured colours, or the
 * game's panel composed from the sprites, falling back to the colours when
 * the sprites are incomplete.
 */
@Singleton
public class PickerStyle
{
	/** How long an incomplete set of sprites is retried without waiting. */
	private static final long STARTUP_MILLIS = 5_000;

	/** Between retries after that. */
	private static final long RETRY_MILLIS = 2_000;

	private final LanriVexConfig config;
	private final GameSprites sprites;

	private volatile boolean stale = true;

	private PickerTheme theme;
	private volatile PickerSkin skin;

	/** What the skin was built from, so that it is kept exactly while still true. */
	private int spritesVersion;
	private Color line;

	/**
	 * Where incomplete sprites have been seen, since when, and when the next
	 * attempt is allowed.
	 */
	private int incompleteCycle = -1;
	private long incompleteSince;
	private long retryAt;

	@Inject
	PickerStyle(LanriVexConfig config, GameSprites sprites)
	{
		this.config = config;
		this.sprites = sprites;
	}

	/** Rebuilds the style when something changed since; cheap to call every redraw. */
	public void refresh()
	{
		boolean wanted = config.matchResourcePack();
		if (wanted)
		{
			sprites.refresh();
		}
		// Up to date when the colours are in use; or when the skin's sprite version and line still
		// match; or when an incomplete attempt's version still holds and either the cycle is the
		// one already tried or the retry time hasn't come.
		boolean current = !wanted || (skin != null
			&& spritesVersion == sprites.getVersion()
			&& line.equals(sprites.getLine()))
			|| (skin == null
			&& spritesVersion == sprites.getVersion()
			&& (sprites.getCycle() == incompleteCycle || System.currentTimeMillis() < retryAt));
		if (!stale && current)
		{
			return;
		}
		stale = false;

		PickerSkin next = null;
		if (wanted)
		{
			spritesVersion = sprites.getVersion();
			line = sprites.getLine();
			next = new PickerSkin(sprites);
			if (next.isComplete())
			{
				incompleteSince = 0;
			}
			else
			{
				next = null;
				incompleteCycle = sprites.getCycle();
				long now = System.currentTimeMillis();
				if (incompleteSince == 0)
				{
					incompleteSince = now;
				}
				// no wait at first, then retries are spaced out
				retryAt = now - incompleteSince < STARTUP_MILLIS ? 0 : now + RETRY_MILLIS;
			}
		}
		else
		{
			incompleteSince = 0;
		}

		skin = next;
		theme = next == null
			? new PickerTheme(config.backgroundColor(), config.headerColor(), config.borderColor(),
			config.accentColor(), config.textColor())
			: new PickerTheme(next.getBackground(), next.getField(),
			line, config.accentColor(), config.textColor());
	}

	public PickerTheme getTheme()
	{
		return theme;
	}

	/** The sprites when the game's frame is in use, null when the colours are. */
	public PickerSkin getSkin()
	{
		return skin;
	}

	/** The frame this style calls for. */
	public PickerLayout.Frame getFrame()
	{
		return skin != null ? PickerLayout.Frame.GAME : PickerLayout.Frame.FLAT;
	}

	public void onConfigChanged(String group, String key)
	{
		if ("lanrivex".equals(group))
		{
			stale = true;
		}
		sprites.onConfigChanged(group, key);
	}

	/** Forces a rebuild on the next refresh. */
	public void invalidate()
	{
		stale = true;
	}
}
