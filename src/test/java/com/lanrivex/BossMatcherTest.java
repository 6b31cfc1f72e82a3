/*
 * Checks that the boss matcher picks the longest matching phrase, matches short phrases only as
 * whole words, and returns null when no boss phrase or no word is present.
 */
package com.lanrivex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.runelite.client.hiscore.HiscoreSkill;

import org.junit.jupiter.api.Test;

class BossMatcherTest
{
	@Test
	void longestPhraseWinsAndShortOnesMatchOnlyWholeWords()
	{
		assertEquals(HiscoreSkill.CHAMBERS_OF_XERIC_CHALLENGE_MODE, BossMatcher.match("CoX CM run"));
		assertEquals(HiscoreSkill.VORKATH, BossMatcher.match("Vorkath's 2x!"));
		assertEquals(HiscoreSkill.THE_LEVIATHAN, BossMatcher.match("leviathan"));
		assertNull(BossMatcher.match("acme cooking"));
		assertNull(BossMatcher.match("!!"));
	}
}
