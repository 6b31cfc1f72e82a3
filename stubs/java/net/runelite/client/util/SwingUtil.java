/* Stand-in of the host's utilities for this project: Swing helpers. */
package net.runelite.client.util;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

public final class SwingUtil
{
	private SwingUtil()
	{
	}

	/** On the event dispatch thread, dispatches the events already queued before returning. */
	public static void pumpPendingEvents()
	{
		if (!EventQueue.isDispatchThread())
		{
			return;
		}
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		try
		{
			while (queue.peekEvent() != null)
			{
				AWTEvent event = queue.getNextEvent();
				Object source = event.getSource();
				if (event instanceof ActiveEvent)
				{
					((ActiveEvent) event).dispatch();
				}
				else if (source instanceof Component)
				{
					((Component) source).dispatchEvent(event);
				}
				else if (source instanceof MenuComponent)
				{
					((MenuComponent) source).dispatchEvent(event);
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
