/* Stand-in of the host's UI for this project: the client's fonts, as plain system fonts. */
package net.runelite.client.ui;

import java.awt.Font;

public final class FontManager
{
	private static final Font RUNESCAPE_SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	private FontManager()
	{
	}

	public static Font getRunescapeSmallFont()
	{
		return RUNESCAPE_SMALL;
	}
}
