/* Stand-in of the host's time-tracking farming data for this project: what a decoded patch is doing. */
package net.runelite.client.plugins.timetracking.farming;

public enum CropState
{
	HARVESTABLE,
	GROWING,
	DISEASED,
	DEAD,
	EMPTY
}
