/* Stand-in of the host's events for this project: a message between plug-ins; subscribers may answer in its data map. */
package net.runelite.client.events;

import java.util.Map;

public class PluginMessage
{
	private final String namespace;
	private final String name;
	private final Map<String, Object> data;

	public PluginMessage(String namespace, String name, Map<String, Object> data)
	{
		this.namespace = namespace;
		this.name = name;
		this.data = data;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, Object> getData()
	{
		return data;
	}
}
