/*
 * Shared helpers: parsing typed amounts with k, m or b suffixes, choosing an unused setup name
 * within 50 characters, and tearing down Swing component trees.
 */
package renroro;

import java.awt.Component;
import java.awt.Container;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.runelite.client.util.SwingUtil;

/**
 * Utility methods used throughout the plugin
 */
public class InventorySetupUtilities
{

	/**
	 * Parse the input amount such as 17m or 15k into its numeric value
	 */
	public static int parseTextInputAmount(String input)
	{
		if(input == null || input.isEmpty())
		{
			return 1;
		}

		// don't overflow when user enters ridiculous long strings of numbers
		if(input.length() > 10)
		{
			// Longer input is not parsed at all. Shorter input can still overflow after the
			// multiplier, which the clamp below handles.
			return Integer.MAX_VALUE;
		}

		String amt = input.toLowerCase();
		// last character may be a suffix
		int mult = 1;
		char last = amt.charAt(amt.length() - 1);

		if (Character.isLetter(last))
		{
			amt = amt.substring(0, amt.length() - 1);

			// Other letters are stripped with multiplier 1, so 5x parses as 5.
			switch(last)
			{
				case 'k':
					mult = 1000;
					break;
				case 'm':
					mult = 1000000;
					break;
				case 'b':
					mult = 1000000000;
					break;
			}
		}

		// For example, 15k gives 15000, and 3b gives 3000000000, clamped below to
		// Integer.MAX_VALUE. Text that is not a number throws NumberFormatException.
		long longAmt = Long.parseLong(amt) * mult;
		// don't overflow
		int result = (int)Math.min(longAmt, Integer.MAX_VALUE);
		// don't allow 0 or negative amts
		result = Math.max(result, 1);
		return result;
	}

	/**
	 * Finds a new non-existent name from the given naem if it is already in use
	 */
	public static String findNewName(String name, Set<String> names)
	{
		if (name.length() > 50)
		{
			name = name.substring(0, 50);
		}

		int index = 1;
		String newName = name;
		// An empty name also loops, so it becomes 1.
		while (names.contains(newName) || newName.isEmpty())
		{
			// For example, a 50-character name already in use becomes its first 49 characters plus
			// 1.
			String indexString = String.valueOf(index);
			// if the new name is too long without index length...
			if(name.length() + indexString.length() > 50)
			{
				// ... truncate the name len by the size overflow ...
				int nameEnd = name.length() - (indexString.length() - (50 - name.length()));

				// .. and append the index size overflow amount of characters to the end of the name
				newName = name.substring(0, nameEnd) + index++;
			}
			else
			{
				newName = name + index++;
			}
		}

		return newName;
	}

	private InventorySetupUtilities()
	{
	}

	public static void fastRemoveAll(final Container container)
	{
		fastRemoveAll(container, true);
	}


	// Removes the children recursively; only the top-level call also removes
	// them from their container.
	private static void fastRemoveAll(final Container container, final boolean all)
	{
		// Must run on the event dispatch thread; the assert checks this only when assertions are
		// enabled.
		assert SwingUtilities.isEventDispatchThread();
		container.invalidate();
		for (int i = 0; i < container.getComponentCount(); ++i)
		{
			final Component c = container.getComponent(i);
			if (c instanceof Container)
			{
				fastRemoveAll((Container) c, false);
			}
			SwingUtil.pumpPendingEvents(); // process pending events before removing
			c.removeNotify();
		}
		if (all)
		{
			container.removeAll();
		}
	}
}
