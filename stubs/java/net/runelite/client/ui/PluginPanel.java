/* Stand-in of the host's UI for this project: a plug-in's side bar panel. */
package net.runelite.client.ui;

import javax.swing.JPanel;

public abstract class PluginPanel extends JPanel
{
	public static final int PANEL_WIDTH = 225;
}
