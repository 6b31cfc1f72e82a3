/* Stand-in of the host's bank tags for this project: tag layouts stored as banktags.layout_<tag> = comma-joined item ids. */
package net.runelite.client.plugins.banktags.tabs;

import java.util.Arrays;
import java.util.stream.Collectors;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.config.ConfigManager;

@Singleton
public class LayoutManager
{
	private static final String GROUP = "banktags";

	private final ConfigManager configManager;

	@Inject
	public LayoutManager(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	/** The tag's stored layout, null when it has none. */
	public Layout loadLayout(String tag)
	{
		String value = configManager.getConfiguration(GROUP, "layout_" + tag);
		if (value == null || value.isBlank())
		{
			return null;
		}
		int[] layout = Arrays.stream(value.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
		return new Layout(tag, layout);
	}

	public void saveLayout(Layout layout)
	{
		configManager.setConfiguration(GROUP, "layout_" + layout.getTag(),
			Arrays.stream(layout.getLayout()).mapToObj(Integer::toString).collect(Collectors.joining(",")));
	}
}
