/* Stand-in of the host's UI for this project: a plug-in's side bar panel, dark like the client's. */
package net.runelite.client.ui;

import java.awt.Color;

import javax.swing.JPanel;

public abstract class PluginPanel extends JPanel
{
	public static final int PANEL_WIDTH = 225;

	protected PluginPanel()
	{
		setBackground(new Color(40, 40, 40));
	}
}
