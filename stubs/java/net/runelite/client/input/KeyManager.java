/* Stand-in of the host's key input for this project: the plug-ins' key listeners, fed by the game view before the game. */
package net.runelite.client.input;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class KeyManager
{
	private final List<KeyListener> listeners = new CopyOnWriteArrayList<>();

	public void registerKeyListener(KeyListener listener)
	{
		listeners.add(listener);
	}

	public void unregisterKeyListener(KeyListener listener)
	{
		listeners.remove(listener);
	}

	/** Hands a pressed, released or typed key to each listener until one consumes it; true when one did. */
	public boolean dispatch(KeyEvent event)
	{
		for (KeyListener listener : listeners)
		{
			if (event.isConsumed())
			{
				break;
			}
			switch (event.getID())
			{
				case KeyEvent.KEY_PRESSED:
					listener.keyPressed(event);
					break;
				case KeyEvent.KEY_RELEASED:
					listener.keyReleased(event);
					break;
				case KeyEvent.KEY_TYPED:
					listener.keyTyped(event);
					break;
				default:
					break;
			}
		}
		return event.isConsumed();
	}
}
