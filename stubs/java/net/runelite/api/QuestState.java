/* Stand-in of the host's API for this project: a quest's progress. */
package net.runelite.api;

public enum QuestState
{
	NOT_STARTED,
	IN_PROGRESS,
	FINISHED
}
