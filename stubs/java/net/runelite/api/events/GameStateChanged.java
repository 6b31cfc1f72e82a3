/* Stand-in of the host's API for this project: posted when the log-in state changes. */
package net.runelite.api.events;

import net.runelite.api.GameState;

public final class GameStateChanged
{
	private final GameState gameState;

	public GameStateChanged(GameState gameState)
	{
		this.gameState = gameState;
	}

	public GameState getGameState()
	{
		return gameState;
	}
}
