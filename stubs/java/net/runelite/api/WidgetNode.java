/* Stand-in of the host's API for this project: an interface opened in the component table. */
package net.runelite.api;

public interface WidgetNode
{
	/** 1 for an interface that is part of the default layout. */
	int getModalMode();
}
