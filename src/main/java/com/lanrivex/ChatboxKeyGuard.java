/*
 * One saved listener is held between suspend and restore, and both are no-ops when repeated, so
 * sync can be called again and again with the current state.
 */
package com.lanrivex;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

// Temporarily removes the chatbox widget's onKeyListener so the game does not react to keys typed elsewhere,
// and puts it back afterwards.
@Singleton
public class ChatboxKeyGuard
{
	// Chatbox parent component (interface 162, child 0).
	private static final int CHATBOX_PARENT = 10616832;

	private final Client client;
	private Object[] savedListener;

	@Inject
	ChatboxKeyGuard(Client client)
	{
		this.client = client;
	}

	public void sync(boolean required)
	{
		if (required)
		{
			suspend();
		}
		else
		{
			restore();
		}
	}

	private void suspend()
	{
		var widget = client.getWidget(CHATBOX_PARENT);
		if (widget == null)
		{
			return;
		}
		var listener = widget.getOnKeyListener();
		if (listener != null)
		{
			// Only a non-null listener is saved, so a second suspend keeps the first one.
			savedListener = listener;
			widget.setOnKeyListener((Object[]) null);
		}
	}

	public void restore()
	{
		if (savedListener == null)
		{
			return;
		}
		var widget = client.getWidget(CHATBOX_PARENT);
		// The saved listener goes back only into an empty slot, so a listener set meanwhile is
		// kept; the saved copy is dropped either way.
		if (widget != null && widget.getOnKeyListener() == null)
		{
			widget.setOnKeyListener(savedListener);
		}
		savedListener = null;
	}
}
