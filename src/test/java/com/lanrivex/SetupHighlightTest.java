/*
 * Checks that SetupHighlight.differences returns the setup slots that the carried items fail to
 * satisfy, once in ordered mode and once in unordered mode. Both tests pass CANONICAL, which maps
 * id 11 to 10, so a fuzzy slot for either id accepts the other.
 */
package com.lanrivex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrivex.SetupHighlight.Slot;
import com.lanrivex.SetupHighlight.StackCompare;

import java.util.List;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;

class SetupHighlightTest
{
	// 11 is a variant of 10
	private static final IntUnaryOperator CANONICAL = id -> id == 11 ? 10 : id;

	@Test
	void orderedComparesEachPositionItsStackAndThePouch()
	{
		Slot fuzzy = new Slot(10, 1, true, StackCompare.None);
		Slot tooFew = new Slot(5, 100, false, StackCompare.Less_Than);
		Slot moved = new Slot(6, 1);
		Slot ring = new Slot(7, 1);
		Slot rune = new Slot(556, 50, false, StackCompare.Standard);
		// The second constructor argument is false here, so each inventory slot is judged against
		// the carried item at the same index. tooFew wants 100 of id 5 compared Less_Than and 99
		// are held, which the expectation reports. The ring is reported because the carried
		// equipment list is empty, and the rune because the pouch argument is null.
		SetupHighlight setup = new SetupHighlight(null, false,
			List.of(fuzzy, Slot.EMPTY, tooFew, moved), List.of(ring), List.of(rune));

		// the variant fills the fuzzy slot, anything fills an empty one, 6 held one place off counts as missing
		assertEquals(List.of(tooFew, moved, ring, rune), setup.differences(
			List.of(new Slot(11, 1), new Slot(2, 1), new Slot(5, 99), Slot.EMPTY, new Slot(6, 1)),
			List.of(), null, CANONICAL));
	}

	@Test
	void unorderedLetsExactSlotsClaimItemsBeforeFuzzyOnes()
	{
		Slot fuzzy = new Slot(11, 1, true, StackCompare.None);
		Slot exact = new Slot(11, 1);
		Slot absent = new Slot(3, 1);
		// The second argument is true here. The exact slot claims the single carried 11 first, and
		// the fuzzy slot then accepts the carried 10 through CANONICAL, so only id 3 is left
		// unmatched.
		SetupHighlight setup = new SetupHighlight(null, true, List.of(fuzzy, exact, absent), List.of());

		assertEquals(List.of(absent), setup.differences(
			List.of(new Slot(10, 1), Slot.EMPTY, new Slot(11, 1)), List.of(), null, CANONICAL));
	}
}
