/* Stand-in of the host's plug-in API for this project: a plug-in the host creates, injects, starts and stops. */
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;

public abstract class Plugin implements Module
{
	// Set by PluginManager to the plug-in's own child injector
	Injector injector;

	/** Plug-ins add bindings through @Provides methods, which the host installs with this module. */
	@Override
	public void configure(Binder binder)
	{
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}

	public final Injector getInjector()
	{
		return injector;
	}
}
