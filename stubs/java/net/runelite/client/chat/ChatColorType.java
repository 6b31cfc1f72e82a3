/* Stand-in of the host's chat for this project: the colour roles of a chat message part. */
package net.runelite.client.chat;

public enum ChatColorType
{
	NORMAL,
	HIGHLIGHT
}
