/* Stand-in of the host's overlays for this project: the overlays the game view paints, by priority. */
package net.runelite.client.ui.overlay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class OverlayManager
{
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public boolean add(Overlay overlay)
	{
		return !overlays.contains(overlay) && overlays.add(overlay);
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	/** The overlays in painting order: lowest priority first, then the order they were added. */
	public List<Overlay> getOverlays()
	{
		List<Overlay> sorted = new ArrayList<>(overlays);
		sorted.sort(Comparator.comparingDouble(Overlay::getPriority));
		return sorted;
	}
}
