/*
 * Looks up the live setups and sections by name. It is rebuilt from scratch whenever the live list
 * changes: cleared, then every setup and section added again.
 */
package renroro;

import java.util.HashMap;
import java.util.Map;

public class RenroRoCache
{
	private final Map<String, InventorySetup> setups = new HashMap<>();
	private final Map<String, RenroRoSection> sections = new HashMap<>();

	public void clearAll()
	{
		setups.clear();
		sections.clear();
	}

	/**
	 * With duplicate names the first setup added keeps the name.
	 */
	public void addSetup(InventorySetup setup)
	{
		setups.putIfAbsent(setup.getName(), setup);
	}

	public void addSection(RenroRoSection section)
	{
		sections.putIfAbsent(section.getName(), section);
	}

	/**
	 * Null when no setup has this name.
	 */
	InventorySetup getSetup(String name)
	{
		return setups.get(name);
	}
}
