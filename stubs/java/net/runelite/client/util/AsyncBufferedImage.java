/* Stand-in of the host's utilities for this project: an image that may still be loading; callbacks run once it has loaded. */
package net.runelite.client.util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class AsyncBufferedImage extends BufferedImage
{
	private final List<Runnable> listeners = new ArrayList<>();
	private boolean loaded;

	public AsyncBufferedImage(int width, int height, int imageType)
	{
		super(width, height, imageType);
	}

	/** Marks the image loaded and runs the callbacks that wait for it. */
	public void loaded()
	{
		List<Runnable> waiting;
		synchronized (this)
		{
			loaded = true;
			waiting = new ArrayList<>(listeners);
			listeners.clear();
		}
		waiting.forEach(Runnable::run);
	}

	/** Runs the callback when the image has loaded, at once if it already has. */
	public void onLoaded(Runnable callback)
	{
		synchronized (this)
		{
			if (!loaded)
			{
				listeners.add(callback);
				return;
			}
		}
		callback.run();
	}
}
