/* Stand-in of the host's UI for this project: a side bar button that shows a plug-in's panel. */
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

/**
 * The builder here takes only a tooltip, icon, panel and priority. RuneLite's button also takes a
 * click action and popup menu entries.
 */
public final class NavigationButton
{
	private final String tooltip;
	private final BufferedImage icon;
	private final PluginPanel panel;
	private final int priority;

	private NavigationButton(Builder builder)
	{
		this.tooltip = builder.tooltip;
		this.icon = builder.icon;
		this.panel = builder.panel;
		this.priority = builder.priority;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public BufferedImage getIcon()
	{
		return icon;
	}

	public PluginPanel getPanel()
	{
		return panel;
	}

	public int getPriority()
	{
		return priority;
	}

	public static final class Builder
	{
		private String tooltip;
		private BufferedImage icon;
		private PluginPanel panel;
		private int priority;

		public Builder tooltip(String tooltip)
		{
			this.tooltip = tooltip;
			return this;
		}

		public Builder icon(BufferedImage icon)
		{
			this.icon = icon;
			return this;
		}

		public Builder panel(PluginPanel panel)
		{
			this.panel = panel;
			return this;
		}

		public Builder priority(int priority)
		{
			this.priority = priority;
			return this;
		}

		public NavigationButton build()
		{
			return new NavigationButton(this);
		}
	}
}
