/* Stand-in of the host's API for this project: the quests the project reads. */
package net.runelite.api;

public enum Quest
{
	BONE_VOYAGE,
	CHILDREN_OF_THE_SUN,
	MAKING_FRIENDS_WITH_MY_ARM,
	MOURNINGS_END_PART_I,
	MY_ARMS_BIG_ADVENTURE,
	PRIEST_IN_PERIL,
	ROYAL_TROUBLE,
	SONG_OF_THE_ELVES,
	TEARS_OF_GUTHIX,
	THE_GREAT_BRAIN_ROBBERY,
	THE_RIBBITING_TALE_OF_A_LILY_PAD_LABOUR_DISPUTE,
	THRONE_OF_MISCELLANIA,
	TWILIGHTS_PROMISE;

	public QuestState getState(Client client)
	{
		return client.getQuestState(this);
	}
}
