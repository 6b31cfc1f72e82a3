/* Stand-in of the host's overlays for this project: what an overlay is painted over. */
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	ABOVE_SCENE,
	ABOVE_WIDGETS
}
