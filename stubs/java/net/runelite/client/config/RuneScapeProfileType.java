/* Stand-in of the host's config API for this project: the kind of game world a RuneScape profile belongs to. */
package net.runelite.client.config;

import java.util.Set;
import net.runelite.api.Client;
import net.runelite.api.WorldType;

public enum RuneScapeProfileType
{
	STANDARD(null),
	BETA(WorldType.BETA_WORLD),
	SEASONAL(WorldType.SEASONAL),
	DEADMAN(WorldType.DEADMAN);

	// The world type that makes a world this kind; null for the plain worlds
	private final WorldType worldType;

	RuneScapeProfileType(WorldType worldType)
	{
		this.worldType = worldType;
	}

	public static RuneScapeProfileType getCurrent(Client client)
	{
		Set<WorldType> types = client.getWorldType();
		for (RuneScapeProfileType type : values())
		{
			if (type.worldType != null && types != null && types.contains(type.worldType))
			{
				return type;
			}
		}
		return STANDARD;
	}
}
