/* Stand-in of the host's chat for this project: builds a message whose parts carry <colNORMAL> / <colHIGHLIGHT> tags. */
package net.runelite.client.chat;

public class ChatMessageBuilder
{
	private final StringBuilder builder = new StringBuilder();

	public ChatMessageBuilder append(ChatColorType type)
	{
		builder.append("<col").append(type.name()).append('>');
		return this;
	}

	public ChatMessageBuilder append(String message)
	{
		builder.append(message);
		return this;
	}

	public String build()
	{
		return builder.toString();
	}
}
