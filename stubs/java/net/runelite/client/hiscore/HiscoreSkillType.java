/* Stand-in of the host's hiscores for this project: the kinds of hiscore entry. */
package net.runelite.client.hiscore;

public enum HiscoreSkillType
{
	SKILL,
	BOSS
}
