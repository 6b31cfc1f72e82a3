/* Stand-in of the host's client thread for this project: tasks queued here run on the thread that plays the game, at its next cycle. */
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.inject.Singleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientThread
{
	private static final Logger log = LoggerFactory.getLogger(ClientThread.class);

	private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

	public void invokeLater(Runnable task)
	{
		queue.add(task);
	}

	/**
	 * Runs the tasks queued before this call, in order, on the calling thread; tasks they queue wait
	 * for the next call. A failing task is logged.
	 */
	public void runQueued()
	{
		for (int count = queue.size(); count > 0; count--)
		{
			Runnable task = queue.poll();
			try
			{
				task.run();
			}
			catch (RuntimeException e)
			{
				log.warn("Client thread task failed", e);
			}
		}
	}
}
