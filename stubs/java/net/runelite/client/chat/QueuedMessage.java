/* Stand-in of the host's chat for this project: a message waiting to be shown in the chatbox. */
package net.runelite.client.chat;

import net.runelite.api.ChatMessageType;

/**
 * Holds only the message type and the formatted text, while RuneLite's QueuedMessage also carries
 * the plain value, name and sender.
 */
public final class QueuedMessage
{
	private final ChatMessageType type;
	private final String runeLiteFormattedMessage;

	private QueuedMessage(ChatMessageType type, String runeLiteFormattedMessage)
	{
		this.type = type;
		this.runeLiteFormattedMessage = runeLiteFormattedMessage;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public ChatMessageType getType()
	{
		return type;
	}

	public String getRuneLiteFormattedMessage()
	{
		return runeLiteFormattedMessage;
	}

	public static final class Builder
	{
		private ChatMessageType type;
		private String runeLiteFormattedMessage;

		public Builder type(ChatMessageType type)
		{
			this.type = type;
			return this;
		}

		public Builder runeLiteFormattedMessage(String runeLiteFormattedMessage)
		{
			this.runeLiteFormattedMessage = runeLiteFormattedMessage;
			return this;
		}

		public QueuedMessage build()
		{
			return new QueuedMessage(type, runeLiteFormattedMessage);
		}
	}
}
