/*
 * Bare-handed planting is true only while logged in and varbit 9609 equals 3.
 */
package brivevio;

import net.runelite.api.Client;
import net.runelite.api.GameState;

final class NativeFarmingUnlocks
{
	private NativeFarmingUnlocks()
	{
	}

	static boolean bareHandedPlanting(Client client)
	{
		return client.getGameState() == GameState.LOGGED_IN
			&& completedPlanting(client.getVarbitValue(9609));
	}

	static boolean completedPlanting(int state)
	{
		return state == 3;
	}
}
