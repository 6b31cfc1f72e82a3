/*
 * Draws the setups picker beside the open bank and keeps what it shows: the saved setups, the
 * typed filter, the scroll position and the setup opened last. Each frame it stands beside the
 * bank's item container, refreshes PickerStyle and draws, in the game's frame from PickerSkin or
 * in the theme's flat colours, a search field, a divider, one row per matching setup with its boss
 * or item icon, a scrollbar when the rows overflow, and under the rows the opened setup's
 * spellbook and notes when those settings are on. Where it drew is kept for the mouse; the bounds
 * are null while the bank is closed. Input arrives on another thread than drawing, hence the
 * synchronized methods.
 */
package com.lanrivex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PickerLayout extends Overlay
{
	private static final Logger log = LoggerFactory.getLogger(PickerLayout.class);

	/** The game's frame drawn from sprites, or flat rectangles in the configured colours. */
	public enum Frame
	{
		GAME,
		FLAT
	}

	// The bank's item container (interface 12, child 12) and the varbit of the current spellbook.
	static final int BANK_ITEMS = 786444;
	private static final int SPELLBOOK = 4070;
	private static final String[] SPELLBOOKS = {"Standard", "Ancient", "Lunar", "Arceuus"};

	private static final int WIDTH = 180;
	private static final int PAD = 6;
	/** Of a row, and of the search field. */
	private static final int ROW_HEIGHT = 22;
	private static final int ICON = 20;
	private static final int SCROLLBAR = 16;
	private static final int LINE_HEIGHT = 14;

	/** One saved setup as the list shows it. */
	static final class Setup
	{
		final String name;
		final String json;
		/** Stands for the setup when no boss matches its name: its first worn, else first carried item; 0 for none. */
		final int iconItemId;
		final int spellbook;
		final String notes;

		Setup(String name, String json, int iconItemId, int spellbook, String notes)
		{
			this.name = name;
			this.json = json;
			this.iconItemId = iconItemId;
			this.spellbook = spellbook;
			this.notes = notes;
		}

		/** Reads a setup as the setups plug-in stores it; null when unreadable or nameless. */
		static Setup parse(Gson gson, String json)
		{
			try
			{
				JsonObject root = gson.fromJson(json, JsonObject.class);
				if (root == null || !root.has("name"))
				{
					return null;
				}
				int icon = firstItem(root.getAsJsonArray("eq"));
				return new Setup(root.get("name").getAsString(), json,
					icon > 0 ? icon : firstItem(root.getAsJsonArray("inv")),
					root.has("sb") ? root.get("sb").getAsInt() : 0,
					root.has("notes") && root.get("notes").isJsonPrimitive() ? root.get("notes").getAsString() : "");
			}
			catch (RuntimeException e)
			{
				log.debug("Couldn't read a saved setup", e);
				return null;
			}
		}

		private static int firstItem(JsonArray items)
		{
			for (JsonElement item : items == null ? new JsonArray() : items)
			{
				if (item.isJsonObject() && item.getAsJsonObject().has("id") && item.getAsJsonObject().get("id").getAsInt() > 0)
				{
					return item.getAsJsonObject().get("id").getAsInt();
				}
			}
			return 0;
		}
	}

	private final Client client;
	private final LanriVexConfig config;
	private final PickerStyle style;
	private final BossIcons bossIcons;
	private final SetupIcons setupIcons;

	private List<Setup> setups = Collections.emptyList();
	private String filter = "";
	private boolean typing;
	/** The first row shown, among the matching setups. */
	private int scroll;
	private int visibleRows = 1;
	private Setup opened;

	// Where the last frame drew; up and down are null without a scrollbar.
	private Rectangle bounds;
	private Rectangle field;
	private Rectangle rows;
	private Rectangle up;
	private Rectangle down;

	@Inject
	PickerLayout(Client client, LanriVexConfig config, PickerStyle style, BossIcons bossIcons, ItemManager itemManager)
	{
		this.client = client;
		this.config = config;
		this.style = style;
		this.bossIcons = bossIcons;
		this.setupIcons = new SetupIcons(itemManager);
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
	}

	synchronized void setSetups(List<Setup> setups)
	{
		this.setups = setups;
	}

	/** The setup of that name, or null. */
	synchronized Setup find(String name)
	{
		for (Setup setup : setups)
		{
			if (setup.name.equals(name))
			{
				return setup;
			}
		}
		return null;
	}

	/** The setups whose names hold the filter, ignoring case, in their stored order. */
	synchronized List<Setup> matching()
	{
		String wanted = filter.toLowerCase(Locale.ROOT);
		List<Setup> matching = new ArrayList<>();
		for (Setup setup : setups)
		{
			if (setup.name.toLowerCase(Locale.ROOT).contains(wanted))
			{
				matching.add(setup);
			}
		}
		return matching;
	}

	synchronized String getFilter()
	{
		return filter;
	}

	/** A new filter starts the list from its top. */
	synchronized void setFilter(String filter)
	{
		this.filter = filter;
		scroll = 0;
	}

	synchronized boolean isTyping()
	{
		return typing;
	}

	synchronized void setTyping(boolean typing)
	{
		this.typing = typing;
	}

	synchronized void setOpened(Setup opened)
	{
		this.opened = opened;
	}

	/** Moves the list by that many rows, no further than its ends. */
	synchronized void scroll(int by)
	{
		scroll = Math.max(0, Math.min(scroll + by, matching().size() - visibleRows));
	}

	synchronized boolean contains(Point point)
	{
		return bounds != null && bounds.contains(point);
	}

	synchronized boolean inField(Point point)
	{
		return field != null && field.contains(point);
	}

	/** -1 on the up arrow, 1 on the down arrow, else 0. */
	synchronized int arrowAt(Point point)
	{
		return up != null && up.contains(point) ? -1 : down != null && down.contains(point) ? 1 : 0;
	}

	/** The setup in the row at that point, or null. */
	synchronized Setup rowAt(Point point)
	{
		if (rows == null || !rows.contains(point))
		{
			return null;
		}
		List<Setup> matching = matching();
		int index = scroll + (point.y - rows.y) / ROW_HEIGHT;
		return index < matching.size() ? matching.get(index) : null;
	}

	@Override
	public synchronized Dimension render(Graphics2D graphics)
	{
		var bank = client.getWidget(BANK_ITEMS);
		if (bank == null || bank.isHidden())
		{
			bounds = field = rows = up = down = null;
			return null;
		}
		style.refresh();
		PickerTheme theme = style.getTheme();
		PickerSkin skin = style.getFrame() == Frame.GAME ? style.getSkin() : null;
		List<String> footer = footer();

		// Beside the bank's items and as tall as they are: on their left, or where that leaves no room, on their right.
		Rectangle area = bank.getBounds();
		bounds = new Rectangle(area.x >= WIDTH ? area.x - WIDTH : area.x + area.width, area.y, WIDTH, area.height);
		field = new Rectangle(bounds.x + PAD, bounds.y + PAD, WIDTH - 2 * PAD, ROW_HEIGHT);
		int dividerY = 2 * PAD + ROW_HEIGHT;
		rows = new Rectangle(field.x, bounds.y + dividerY + PAD, field.width - SCROLLBAR,
			Math.max(ROW_HEIGHT, bounds.height - dividerY - 2 * PAD - footer.size() * LINE_HEIGHT));

		List<Setup> matching = matching();
		visibleRows = rows.height / ROW_HEIGHT;
		scroll(0);
		boolean overflow = matching.size() > visibleRows;
		Rectangle track = new Rectangle(rows.x + rows.width, rows.y, SCROLLBAR, rows.height);
		Rectangle thumb = null;
		up = down = null;
		if (overflow)
		{
			up = new Rectangle(track.x, track.y, SCROLLBAR, SCROLLBAR);
			down = new Rectangle(track.x, track.y + track.height - SCROLLBAR, SCROLLBAR, SCROLLBAR);
			// The thumb runs between the arrows, as long as the shown share of the rows.
			int room = track.height - 2 * SCROLLBAR;
			int length = Math.max(SCROLLBAR, room * visibleRows / matching.size());
			thumb = new Rectangle(track.x, up.y + SCROLLBAR + (room - length) * scroll / (matching.size() - visibleRows),
				SCROLLBAR, length);
		}

		if (skin != null)
		{
			skin.paintFrame(graphics, bounds, dividerY);
			skin.paintField(graphics, field, typing);
			if (overflow)
			{
				skin.paintScrollbar(graphics, track, thumb, up, down);
			}
		}
		else
		{
			graphics.setColor(theme.getBackground());
			graphics.fill(bounds);
			graphics.setColor(theme.getBorder());
			graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			graphics.drawLine(bounds.x, bounds.y + dividerY, bounds.x + bounds.width - 1, bounds.y + dividerY);
			graphics.setColor(theme.getHeader());
			graphics.fill(field);
			graphics.setColor(typing ? theme.getAccent() : theme.getBorder());
			graphics.drawRect(field.x, field.y, field.width - 1, field.height - 1);
			if (overflow)
			{
				graphics.setColor(theme.getHeader());
				graphics.fill(track);
				graphics.setColor(theme.getAccent());
				graphics.fill(thumb);
				graphics.drawRect(up.x, up.y, up.width - 1, up.height - 1);
				graphics.drawRect(down.x, down.y, down.width - 1, down.height - 1);
			}
		}

		graphics.setColor(theme.getText());
		FontMetrics metrics = graphics.getFontMetrics();
		int baseline = (ROW_HEIGHT + metrics.getAscent() - metrics.getDescent()) / 2;
		graphics.drawString(filter.isEmpty() && !typing ? "Search setups" : filter + (typing ? "*" : ""),
			field.x + 4, field.y + baseline);

		Shape clip = graphics.getClip();
		graphics.clip(rows);
		for (int i = 0; i < visibleRows && scroll + i < matching.size(); i++)
		{
			Setup setup = matching.get(scroll + i);
			int y = rows.y + i * ROW_HEIGHT;
			BufferedImage icon = bossIcons.get(setup.name, ICON, ICON);
			if (icon == null && setup.iconItemId > 0)
			{
				icon = setupIcons.get(setup.iconItemId);
			}
			if (icon != null)
			{
				graphics.drawImage(icon, rows.x + (ICON - icon.getWidth()) / 2, y + (ROW_HEIGHT - icon.getHeight()) / 2, null);
			}
			graphics.drawString(setup.name, rows.x + ICON + 4, y + baseline);
		}
		graphics.setClip(clip);

		for (int i = 0; i < footer.size(); i++)
		{
			graphics.drawString(footer.get(i), rows.x, rows.y + rows.height + PAD + (i + 1) * LINE_HEIGHT - 3);
		}
		return null;
	}

	/** The opened setup's spellbook while on another, and its notes, as the settings ask. */
	private List<String> footer()
	{
		List<String> lines = new ArrayList<>();
		if (opened == null)
		{
			return lines;
		}
		if (config.showSpellbook() && opened.spellbook >= 0 && opened.spellbook < SPELLBOOKS.length
			&& opened.spellbook != client.getVarbitValue(SPELLBOOK))
		{
			lines.add(SPELLBOOKS[opened.spellbook] + " spellbook");
		}
		if (config.showNotes() && !opened.notes.trim().isEmpty())
		{
			Collections.addAll(lines, opened.notes.split("\n"));
		}
		return lines;
	}
}
