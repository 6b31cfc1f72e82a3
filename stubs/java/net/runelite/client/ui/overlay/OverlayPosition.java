/* Stand-in of the host's overlays for this project: where an overlay is placed; DYNAMIC draws in game view coordinates. */
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	DYNAMIC
}
