/* Stand-in of the host's events for this project: a stored setting changed (newValue null when unset). */
package net.runelite.client.events;

public class ConfigChanged
{
	private String group;
	// The RuneScape profile key for profile values, null for plain settings
	private String profile;
	private String key;
	private String oldValue;
	private String newValue;

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getOldValue()
	{
		return oldValue;
	}

	public void setOldValue(String oldValue)
	{
		this.oldValue = oldValue;
	}

	public String getNewValue()
	{
		return newValue;
	}

	public void setNewValue(String newValue)
	{
		this.newValue = newValue;
	}
}
