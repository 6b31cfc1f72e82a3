/*
 * The five colours the picker is drawn in. PickerStyle builds one from the configured colours, or
 * from the colours a complete PickerSkin reads off the sprites; the defaults are those of the
 * game's own panels and serve as the configured colours until the user picks others.
 */
package com.lanrivex;

import java.awt.Color;

/** The colours of the picker's panel, field, lines, focus and text. */
public final class PickerTheme
{
	public static final Color DEFAULT_BACKGROUND = new Color(0x3e3529);
	public static final Color DEFAULT_HEADER = new Color(0x2b2620);
	public static final Color DEFAULT_BORDER = new Color(0x1a1712);
	public static final Color DEFAULT_ACCENT = new Color(0xc8aa6e);
	public static final Color DEFAULT_TEXT = new Color(0xff981f);

	private final Color background;
	/** The search field and the scrollbar track. */
	private final Color header;
	/** The frame, the divider and the field's edge. */
	private final Color border;
	/** The focused field's edge and the scrollbar's thumb and arrows. */
	private final Color accent;
	private final Color text;

	public PickerTheme(Color background, Color header, Color border, Color accent, Color text)
	{
		this.background = background;
		this.header = header;
		this.border = border;
		this.accent = accent;
		this.text = text;
	}

	public Color getBackground()
	{
		return background;
	}

	public Color getHeader()
	{
		return header;
	}

	public Color getBorder()
	{
		return border;
	}

	public Color getAccent()
	{
		return accent;
	}

	public Color getText()
	{
		return text;
	}
}
