/* Stand-in of the host's API for this project: chat message kinds. */
package net.runelite.api;

public enum ChatMessageType
{
	GAMEMESSAGE,
	CONSOLE
}
