/* Stand-in of the host's plug-in manager for this project: creates each plug-in in its own child injector, starts the enabled ones with their @Subscribe methods on the event bus, and stops them. */
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PluginManager
{
	private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

	private final Injector injector;
	private final EventBus eventBus;
	private final ConfigManager configManager;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final Set<Plugin> active = ConcurrentHashMap.newKeySet();

	@Inject
	PluginManager(Injector injector, EventBus eventBus, ConfigManager configManager)
	{
		this.injector = injector;
		this.eventBus = eventBus;
		this.configManager = configManager;
	}

	/** Every loaded plug-in, in loading order, running or not. */
	public Collection<Plugin> getPlugins()
	{
		return List.copyOf(plugins);
	}

	/** The "runelite" config key named after the plug-in class, or its descriptor's default. */
	public boolean isPluginEnabled(Plugin plugin)
	{
		String value = configManager.getConfiguration("runelite", plugin.getClass().getSimpleName().toLowerCase(Locale.ROOT));
		if (value != null)
		{
			return Boolean.parseBoolean(value);
		}
		PluginDescriptor descriptor = plugin.getClass().getAnnotation(PluginDescriptor.class);
		return descriptor == null || descriptor.enabledByDefault();
	}

	/** Started and not stopped since. */
	public boolean isPluginActive(Plugin plugin)
	{
		return active.contains(plugin);
	}

	/**
	 * Creates each plug-in and its child injector, which binds the plug-in, installs it as a module
	 * for its @Provides methods and injects it. A plug-in that can't be created is logged and left out.
	 */
	public void loadPlugins(List<Class<? extends Plugin>> classes)
	{
		for (Class<? extends Plugin> type : classes)
		{
			try
			{
				Plugin plugin = type.getDeclaredConstructor().newInstance();
				plugin.injector = injector.createChildInjector(binder ->
				{
					bind(binder, type, plugin);
					binder.install(plugin);
				});
				plugins.add(plugin);
			}
			catch (Exception | LinkageError e)
			{
				log.error("Can't load plug-in {}", type.getName(), e);
			}
		}
	}

	private static <T extends Plugin> void bind(Binder binder, Class<T> type, Plugin plugin)
	{
		binder.bind(type).toInstance(type.cast(plugin));
	}

	/** Starts every enabled plug-in that isn't running: startUp, then its subscriptions. A failing one is logged. */
	public void startPlugins()
	{
		for (Plugin plugin : plugins)
		{
			if (isPluginEnabled(plugin) && !active.contains(plugin))
			{
				try
				{
					plugin.startUp();
					active.add(plugin);
					eventBus.register(plugin);
				}
				catch (Exception e)
				{
					log.error("Can't start plug-in {}", plugin.getClass().getName(), e);
				}
			}
		}
	}

	/** Stops every running plug-in: its subscriptions, then shutDown. A failing one is logged. */
	public void stopPlugins()
	{
		for (Plugin plugin : plugins)
		{
			if (active.remove(plugin))
			{
				eventBus.unregister(plugin);
				try
				{
					plugin.shutDown();
				}
				catch (Exception e)
				{
					log.error("Can't stop plug-in {}", plugin.getClass().getName(), e);
				}
			}
		}
	}
}
