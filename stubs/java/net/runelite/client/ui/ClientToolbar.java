/* Stand-in of the host's UI for this project: the side bar's buttons, which the window lists by priority. */
package net.runelite.client.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class ClientToolbar
{
	private final List<NavigationButton> buttons = new CopyOnWriteArrayList<>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	public void addNavigation(NavigationButton button)
	{
		if (!buttons.contains(button))
		{
			buttons.add(button);
			listeners.forEach(Runnable::run);
		}
	}

	public void removeNavigation(NavigationButton button)
	{
		if (buttons.remove(button))
		{
			listeners.forEach(Runnable::run);
		}
	}

	/** The buttons, lowest priority first. */
	public List<NavigationButton> getNavigationButtons()
	{
		List<NavigationButton> sorted = new ArrayList<>(buttons);
		sorted.sort(Comparator.comparingInt(NavigationButton::getPriority));
		return sorted;
	}

	/** Runs the listener, in the adding or removing thread, after each change of the buttons. */
	public void addListener(Runnable listener)
	{
		listeners.add(listener);
	}
}
