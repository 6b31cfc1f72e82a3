/* Stand-in of the host's API for this project: the client's log-in states. */
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	LOGGING_IN,
	LOGGED_IN,
	HOPPING
}
