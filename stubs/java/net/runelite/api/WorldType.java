/* Stand-in of the host's API for this project: the kinds of world that have their own RuneScape profile. */
package net.runelite.api;

public enum WorldType
{
	BETA_WORLD,
	SEASONAL,
	DEADMAN
}
