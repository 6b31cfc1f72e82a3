/* Stand-in of the host's utilities for this project: text helpers for tagged game text and comma-separated lists. */
package net.runelite.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Text
{
	private Text()
	{
	}

	/** The text without its <...> tags, e.g. "<col=ff9040>Bank</col>" gives "Bank". */
	public static String removeTags(String text)
	{
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}

	/** The trimmed, non-empty parts between commas, e.g. "a, b,,c" gives [a, b, c]. */
	public static List<String> fromCSV(String text)
	{
		List<String> values = new ArrayList<>();
		for (String value : text.split(","))
		{
			if (!value.trim().isEmpty())
			{
				values.add(value.trim());
			}
		}
		return values;
	}

	public static String toCSV(Collection<String> values)
	{
		return String.join(",", values);
	}
}
