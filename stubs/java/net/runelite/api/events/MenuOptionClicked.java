/* Stand-in of the host's API for this project: posted when a menu entry is clicked. */
package net.runelite.api.events;

public final class MenuOptionClicked
{
	private final String menuOption;
	private final String menuTarget;

	public MenuOptionClicked(String menuOption, String menuTarget)
	{
		this.menuOption = menuOption;
		this.menuTarget = menuTarget;
	}

	public String getMenuOption()
	{
		return menuOption;
	}

	public String getMenuTarget()
	{
		return menuTarget;
	}
}
