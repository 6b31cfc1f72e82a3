/* Stand-in of the host's mouse input for this project: the plug-ins' mouse and wheel listeners, fed by the game view before the game. */
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class MouseManager
{
	private final List<MouseListener> listeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> wheelListeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(MouseListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterMouseListener(MouseListener listener)
	{
		listeners.remove(listener);
	}

	public void registerMouseWheelListener(MouseWheelListener listener)
	{
		wheelListeners.add(listener);
	}

	public void unregisterMouseWheelListener(MouseWheelListener listener)
	{
		wheelListeners.remove(listener);
	}

	/** Hands a press, release, click or wheel turn to each listener until one consumes it; true when one did. */
	public boolean dispatch(MouseEvent event)
	{
		if (event instanceof MouseWheelEvent)
		{
			for (MouseWheelListener listener : wheelListeners)
			{
				if (!event.isConsumed())
				{
					listener.mouseWheelMoved((MouseWheelEvent) event);
				}
			}
			return event.isConsumed();
		}
		for (MouseListener listener : listeners)
		{
			if (event.isConsumed())
			{
				break;
			}
			switch (event.getID())
			{
				case MouseEvent.MOUSE_PRESSED:
					listener.mousePressed(event);
					break;
				case MouseEvent.MOUSE_RELEASED:
					listener.mouseReleased(event);
					break;
				case MouseEvent.MOUSE_CLICKED:
					listener.mouseClicked(event);
					break;
				default:
					break;
			}
		}
		return event.isConsumed();
	}
}
