/* Stand-in of the host's external plug-in loading for this project: keeps the plug-in classes a launcher registers as built-ins for the next start. */
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.runelite.client.plugins.Plugin;

public class ExternalPluginManager
{
	private static final List<Class<? extends Plugin>> builtin = new ArrayList<>();

	private ExternalPluginManager()
	{
	}

	@SafeVarargs
	public static synchronized void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		builtin.addAll(Arrays.asList(plugins));
	}

	/** The classes registered since the last call, in registration order. */
	public static synchronized List<Class<? extends Plugin>> takeBuiltin()
	{
		List<Class<? extends Plugin>> plugins = new ArrayList<>(builtin);
		builtin.clear();
		return plugins;
	}
}
