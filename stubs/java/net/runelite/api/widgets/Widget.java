/* Stand-in of the host's API for this project: a game interface component. */
package net.runelite.api.widgets;

import java.awt.Rectangle;

public interface Widget
{
	boolean isHidden();

	String getText();

	int getTextColor();

	/** The item shown, or -1. */
	int getItemId();

	int getRelativeX();

	int getRelativeY();

	/** Bounds on the canvas. */
	Rectangle getBounds();

	Widget[] getDynamicChildren();

	Object[] getOnKeyListener();

	void setOnKeyListener(Object... args);
}
