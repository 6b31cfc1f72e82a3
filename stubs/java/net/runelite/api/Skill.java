/* Stand-in of the host's API for this project: the skills the project reads. */
package net.runelite.api;

public enum Skill
{
	CRAFTING,
	FARMING,
	HERBLORE,
	HUNTER,
	MAGIC,
	SAILING,
	WOODCUTTING
}
