/* Stand-in of the host's config API for this project: the one local settings profile. */
package net.runelite.client.config;

public final class ConfigProfile
{
	private final long id;
	private final String name;

	public ConfigProfile(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
