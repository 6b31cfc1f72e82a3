/*
 * observe reports true only for a non-empty tag that differs from the last one seen; null counts
 * as empty, and the first call never reports.
 */
package com.lanrivex;

/** Reports when the observed tag changes to a different, non-empty one. */
final class RecentTagTracker
{
	private String previous;

	boolean observe(String tag)
	{
		String current = tag == null ? "" : tag;
		boolean changed = previous != null && !current.isEmpty() && !current.equals(previous);
		previous = current;
		return changed;
	}

	void reset()
	{
		previous = null;
	}
}
