/* Stand-in of the host's time-tracking farming data for this project: the compost a patch was treated with, stored as "<region>.<varbit>.compost". */
package net.runelite.client.plugins.timetracking.farming;

public enum CompostState
{
	COMPOST,
	SUPERCOMPOST,
	ULTRACOMPOST
}
