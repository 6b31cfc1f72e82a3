/* Stand-in of the host's config API for this project: settings kept as group.key values in a properties file in the client folder. */
package net.runelite.client.config;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ConfigChanged;
import net.runelite.http.api.RuneLiteAPI;

@Singleton
public class ConfigManager
{
	private static final String RSPROFILE = "rsprofile";

	private final EventBus eventBus;
	private final Client client;
	private final Path file;
	private final Properties properties = new Properties();
	private final ConfigProfile profile = new ConfigProfile(0, "default");

	@Inject
	public ConfigManager(EventBus eventBus, Client client)
	{
		this.eventBus = eventBus;
		this.client = client;
		this.file = new File(RuneLite.RUNELITE_DIR, "settings.properties").toPath();
		if (Files.exists(file))
		{
			try (InputStream in = Files.newInputStream(file))
			{
				properties.load(in);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException("Couldn't read " + file, e);
			}
		}
	}

	public ConfigProfile getProfile()
	{
		return profile;
	}

	/**
	 * The key of the logged-in account's RuneScape profile, e.g. "rsprofile.fernwood_standard";
	 * null while no account is logged in.
	 */
	public String getRSProfileKey()
	{
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Player player = client.getLocalPlayer();
		if (player == null || player.getName() == null)
		{
			return null;
		}
		// A name is lowered and each run of other characters becomes one underscore, so "Iron Bob"
		// on a plain world gives "rsprofile.iron_bob_standard". RuneLite does not derive profile
		// keys from the player's name.
		String name = player.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
		return RSPROFILE + "." + name + "_" + RuneScapeProfileType.getCurrent(client).name().toLowerCase(Locale.ROOT);
	}

	public synchronized String getConfiguration(String group, String key)
	{
		return properties.getProperty(group + "." + key);
	}

	public <T> T getConfiguration(String group, String key, Type type)
	{
		return convert(getConfiguration(group, key), type);
	}

	public void setConfiguration(String group, String key, String value)
	{
		set(group, null, key, value);
	}

	public void setConfiguration(String group, String key, Object value)
	{
		set(group, null, key, stringify(value));
	}

	public void unsetConfiguration(String group, String key)
	{
		set(group, null, key, null);
	}

	public String getRSProfileConfiguration(String group, String key)
	{
		String profileKey = getRSProfileKey();
		return profileKey == null ? null : getConfiguration(group, profileKey + "." + key);
	}

	public <T> T getRSProfileConfiguration(String group, String key, Type type)
	{
		return convert(getRSProfileConfiguration(group, key), type);
	}

	/** Ignored while logged out, since there is no profile to store it under. */
	public void setRSProfileConfiguration(String group, String key, Object value)
	{
		String profileKey = getRSProfileKey();
		if (profileKey != null)
		{
			set(group, profileKey, key, stringify(value));
		}
	}

	public void unsetRSProfileConfiguration(String group, String key)
	{
		String profileKey = getRSProfileKey();
		if (profileKey != null)
		{
			set(group, profileKey, key, null);
		}
	}

	/** Writes the settings out now; every change is already written as it is made. */
	public synchronized void sendConfig()
	{
		save();
	}

	/** Every stored full key ("group.key") that starts with the prefix, profile values included. */
	public synchronized List<String> getConfigurationKeys(String prefix)
	{
		List<String> keys = new ArrayList<>();
		for (String key : properties.stringPropertyNames())
		{
			if (key.startsWith(prefix))
			{
				keys.add(key);
			}
		}
		keys.sort(null);
		return keys;
	}

	/** A proxy whose methods read their @ConfigItem key, falling back to the interface's default. */
	@SuppressWarnings("unchecked")
	public <T extends Config> T getConfig(Class<T> type)
	{
		ConfigGroup group = type.getAnnotation(ConfigGroup.class);
		if (group == null)
		{
			throw new IllegalArgumentException("Not a config group: " + type.getName());
		}
		InvocationHandler handler = (proxy, method, args) ->
		{
			if (method.getDeclaringClass() == Object.class)
			{
				return switch (method.getName())
				{
					case "equals" -> proxy == args[0];
					case "hashCode" -> System.identityHashCode(proxy);
					default -> type.getName() + " proxy";
				};
			}
			ConfigItem item = method.getAnnotation(ConfigItem.class);
			Object value = item == null ? null : convert(getConfiguration(group.value(), item.keyName()), method.getGenericReturnType());
			if (value != null)
			{
				return value;
			}
			if (method.isDefault())
			{
				// A lookup in the interface itself also reaches defaults of interfaces that are not public
				return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
					.unreflectSpecial(method, type).bindTo(proxy).invokeWithArguments(args);
			}
			return defaultFor(method);
		};
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
	}

	private static Object defaultFor(Method method)
	{
		Class<?> type = method.getReturnType();
		if (!type.isPrimitive())
		{
			return null;
		}
		if (type == boolean.class)
		{
			return false;
		}
		if (type == void.class)
		{
			return null;
		}
		return type == long.class ? 0L : type == double.class ? 0d : type == float.class ? 0f : (Object) 0;
	}

	private void set(String group, String profileKey, String key, String value)
	{
		String fullKey = group + "." + (profileKey == null ? "" : profileKey + ".") + key;
		String old;
		synchronized (this)
		{
			old = value == null ? (String) properties.remove(fullKey) : (String) properties.setProperty(fullKey, value);
			if (Objects.equals(old, value))
			{
				return;
			}
			// Each change that alters a value rewrites the whole file at once, still under the
			// lock. RuneLite instead writes pending changes later. An equal value returns early,
			// with no save and no ConfigChanged event.
			save();
		}
		ConfigChanged event = new ConfigChanged();
		event.setGroup(group);
		event.setProfile(profileKey);
		event.setKey(key);
		event.setOldValue(old);
		event.setNewValue(value);
		eventBus.post(event);
	}

	private void save()
	{
		try
		{
			Files.createDirectories(file.getParent());
			Path temp = Files.createTempFile(file.getParent(), "settings", ".tmp");
			try (OutputStream out = Files.newOutputStream(temp))
			{
				properties.store(out, "Settings");
			}
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Couldn't save " + file, e);
		}
	}

	static String stringify(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Color)
		{
			return String.format("#%08x", ((Color) value).getRGB());
		}
		if (value instanceof Enum)
		{
			return ((Enum<?>) value).name();
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Instant)
		{
			return value.toString();
		}
		return RuneLiteAPI.GSON.toJson(value);
	}

	/** The stored text as the given type; null when absent or not readable as that type. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static <T> T convert(String value, Type type)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			Object result;
			if (type == String.class)
			{
				result = value;
			}
			else if (type == Integer.class || type == int.class)
			{
				result = Integer.parseInt(value.trim());
			}
			else if (type == Long.class || type == long.class)
			{
				result = Long.parseLong(value.trim());
			}
			else if (type == Double.class || type == double.class)
			{
				result = Double.parseDouble(value.trim());
			}
			else if (type == Boolean.class || type == boolean.class)
			{
				result = Boolean.parseBoolean(value.trim());
			}
			else if (type == Color.class)
			{
				result = parseColor(value.trim());
			}
			else if (type == Instant.class)
			{
				result = Instant.parse(value.trim());
			}
			else if (type instanceof Class && ((Class<?>) type).isEnum())
			{
				result = Enum.valueOf((Class) type, value.trim());
			}
			else
			{
				result = RuneLiteAPI.GSON.fromJson(value, type);
			}
			return (T) result;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	static Color parseColor(String value)
	{
		if (value.startsWith("#"))
		{
			long argb = Long.parseLong(value.substring(1), 16);
			return new Color((int) (value.length() == 7 ? 0xff000000L | argb : argb), true);
		}
		return new Color(Integer.parseInt(value), true);
	}
}
