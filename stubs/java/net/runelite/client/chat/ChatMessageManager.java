/* Stand-in of the host's chat for this project: keeps the queued messages, oldest first, for the chatbox the window draws. */
package net.runelite.client.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class ChatMessageManager
{
	private final List<QueuedMessage> messages = new CopyOnWriteArrayList<>();

	public void queue(QueuedMessage message)
	{
		messages.add(message);
	}

	public List<QueuedMessage> getMessages()
	{
		return List.copyOf(messages);
	}
}
