/*
 * Edits, by reflection, the requirements of the transport whose display info is "Ardougne cloak:
 * Ardougne Farm" inside an external config object, then calls its refresh. Passing a different
 * config to update first undoes every edit made on the previous one. Original requirement sets are
 * kept per transport, so each update starts from the unmodified set and restore can put them back.
 */
package brivevio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ArdougnePathGate
{
	/**
	 * Keyed by object identity rather than equals, so distinct transports with equal contents keep
	 * separate originals.
	 */
	private final Map<Object, Set<?>> originals = new IdentityHashMap<>();
	private Object config;
	private Integer previousUpperBound;
	private boolean applied;

	boolean update(Object newConfig, Integer nextUpperBound) throws ReflectiveOperationException
	{
		if (config != newConfig)
		{
			restore();
			config = newConfig;
			applied = false;
		}
		// Skips the reflective pass when this config was already processed with an equal bound;
		// Objects.equals also matches two null bounds.
		if (config == null || applied && Objects.equals(nextUpperBound, previousUpperBound))
		{
			return false;
		}

		Field transportsField = field(config, "allTransports");
		Object[] transports = (Object[]) transportsField.get(config);
		boolean changed = false;
		for (Object transport : transports)
		{
			Method displayInfo = transport.getClass().getMethod("getDisplayInfo");
			if (!"Ardougne cloak: Ardougne Farm".equals(displayInfo.invoke(transport)))
			{
				continue;
			}

			Set<?> current = originals.get(transport);
			if (current == null)
			{
				Method varRequirements = transport.getClass().getMethod("getVarRequirements");
				current = (Set<?>) varRequirements.invoke(transport);
			}
			Object upper = null;
			int upperValue = 0;
			for (Object requirement : current)
			{
				Class<?> type = requirement.getClass();
				boolean varbit = Boolean.TRUE.equals(type.getMethod("isVarbit").invoke(requirement));
				if (varbit
					&& ((Integer) type.getMethod("getId").invoke(requirement)) == 6069
					&& "SMALLER".equals(type.getMethod("getCheckType").invoke(requirement).toString()))
				{
					upperValue = (Integer) type.getMethod("getValue").invoke(requirement);
					upper = requirement;
				}
			}
			// Only transports whose original varbit 6069 SMALLER requirement has value 3 or 5 are
			// edited; if several match, the last one found wins.
			if (upper == null || upperValue != 3 && upperValue != 5)
			{
				continue;
			}

			originals.putIfAbsent(transport, current);
			Set<Object> next = new HashSet<>(current);
			// Adds an EQUAL -1 requirement on varbit 6069 when the bound is unknown or not below
			// the original value. For example, bound 3 against value 5 keeps the original set,
			// while bound 5 adds the requirement.
			if (nextUpperBound == null || nextUpperBound >= upperValue)
			{
				Class<?> type = upper.getClass();
				Object checkType = type.getMethod("getCheckType").invoke(upper);
				Object equal = checkType.getClass().getMethod("valueOf", String.class).invoke(null, "EQUAL");
				Object exact = type.getMethod("varbit", int.class, int.class, checkType.getClass())
					.invoke(null, 6069, -1, equal);
				next.add(exact);
			}
			Field requirementField = field(transport, "varRequirements");
			// The field is written and the config refreshed only when the set actually differs, so
			// repeated calls with the same result return false.
			if (!next.equals(requirementField.get(transport)))
			{
				requirementField.set(transport, next);
				changed = true;
			}
		}
		if (changed)
		{
			Method refresh = config.getClass().getMethod("refresh");
			refresh.invoke(config);
		}
		applied = true;
		previousUpperBound = nextUpperBound;
		return changed;
	}

	void restore() throws ReflectiveOperationException
	{
		for (Map.Entry<Object, Set<?>> entry : originals.entrySet())
		{
			Field requirementField = field(entry.getKey(), "varRequirements");
			requirementField.set(entry.getKey(), entry.getValue());
		}
		if (config != null && !originals.isEmpty())
		{
			config.getClass().getMethod("refresh").invoke(config);
		}
		originals.clear();
		config = null;
		applied = false;
	}

	private static Field field(Object target, String name) throws NoSuchFieldException
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
