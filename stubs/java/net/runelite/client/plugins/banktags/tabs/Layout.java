/* Stand-in of the host's bank tags for this project: the bank positions of a tag's items (-1 for an empty position). */
package net.runelite.client.plugins.banktags.tabs;

import java.util.Arrays;

public class Layout
{
	private final String tag;
	private int[] layout;

	public Layout(String tag, int[] layout)
	{
		this.tag = tag;
		this.layout = layout.clone();
	}

	public Layout(Layout other)
	{
		this(other.tag, other.layout);
	}

	public String getTag()
	{
		return tag;
	}

	public int[] getLayout()
	{
		return layout;
	}

	/** The item at the position, -1 past the end. */
	public int getItemAtPos(int pos)
	{
		return pos >= 0 && pos < layout.length ? layout[pos] : -1;
	}

	/** Places the item, growing the layout with empty positions when the position is past its end. */
	public void setItemAtPos(int itemId, int pos)
	{
		if (pos >= layout.length)
		{
			int size = layout.length;
			layout = Arrays.copyOf(layout, pos + 1);
			Arrays.fill(layout, size, layout.length, -1);
		}
		layout[pos] = itemId;
	}

	/** Places the item in the first empty position, or after the last one. */
	public void addItem(int itemId)
	{
		for (int pos = 0; pos < layout.length; pos++)
		{
			if (layout[pos] <= 0)
			{
				layout[pos] = itemId;
				return;
			}
		}
		setItemAtPos(itemId, layout.length);
	}

	/** How many positions hold the item. */
	public int count(int itemId)
	{
		int count = 0;
		for (int id : layout)
		{
			if (id == itemId)
			{
				count++;
			}
		}
		return count;
	}
}
