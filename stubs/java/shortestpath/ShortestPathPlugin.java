/* Stand-in of the path plug-in for this project: answers the "shortestpath" plug-in messages, keeps
 * the target it was asked to walk to for the game view, and routes through its PathfinderConfig. */
package shortestpath;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

/**
 * Answers event-bus plug-in messages in the "shortestpath" namespace: "path" and "clear" set or
 * empty the stored target, "getTarget" replies with it, two queries fill the caller's item set and
 * staff map, and the supply and cost queries route through the one PathfinderConfig, then post a
 * "result" reply that echoes the request id. The cost reply reads SEARCH_EXHAUSTED when any
 * destination has no tiles.
 */
@PluginDescriptor(
	name = "Path",
	description = "Walks to a target tile, with teleports",
	enabledByDefault = true
)
public class ShortestPathPlugin extends Plugin
{
	private static final String NAMESPACE = "shortestpath";

	@Inject
	private EventBus eventBus;

	private final PathfinderConfig pathfinderConfig = new PathfinderConfig();
	/** Tiles of the current target, empty while none is set; written on the client thread. */
	private volatile Set<WorldPoint> target = Set.of();

	public PathfinderConfig getPathfinderConfig()
	{
		return pathfinderConfig;
	}

	/** The current target's tiles, empty while none is set. */
	public Set<WorldPoint> getTarget()
	{
		return target;
	}

	@Subscribe
	@SuppressWarnings("unchecked")
	public void onPluginMessage(PluginMessage message)
	{
		if (!NAMESPACE.equals(message.getNamespace()))
		{
			return;
		}
		Map<String, Object> data = message.getData();
		switch (message.getName())
		{
			case "path":
				// An empty collection keeps the target; it only asks for the route to be worked out again.
				Collection<WorldPoint> tiles = (Collection<WorldPoint>) data.get("target");
				if (!tiles.isEmpty())
				{
					target = Set.copyOf(tiles);
				}
				break;
			case "clear":
				target = Set.of();
				break;
			case "getTarget":
				Set<WorldPoint> current = target;
				reply("currentTarget", Map.of("id", data.get("id"), "set", !current.isEmpty(), "target", current));
				break;
			case "get-planning-item-ids":
				((Set<Integer>) data.get("items")).addAll(pathfinderConfig.itemIds());
				break;
			case "get-rune-staves":
				((Map<Integer, List<Integer>>) data.get("staves")).putAll(Transport.STAVES);
				break;
			case "query-supplies":
				querySupplies(data);
				break;
			case "query-costs":
				queryCosts(data);
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("unchecked")
	private void querySupplies(Map<String, Object> data)
	{
		PathfinderConfig.Route route = pathfinderConfig.route((WorldPoint) data.get("start"),
			(Collection<WorldPoint>) data.get("target"), (Map<Integer, Integer>) data.get("ownedItems"),
			(Map<Integer, Integer>) data.get("dailyCounts"));
		Map<String, Object> result = new HashMap<>();
		result.put("id", data.get("id"));
		result.put("reached", route != null);
		result.put("reason", route != null ? "TARGET_REACHED" : "SEARCH_EXHAUSTED");
		if (route != null)
		{
			result.put("target", route.end);
			result.put("transports", route.transport == null ? List.of() : List.of(route.transport.describe(route.requirements)));
		}
		reply("result", result);
	}

	@SuppressWarnings("unchecked")
	private void queryCosts(Map<String, Object> data)
	{
		Map<String, Collection<WorldPoint>> destinations = (Map<String, Collection<WorldPoint>>) data.get("destinations");
		Map<String, Integer> costs = new HashMap<>();
		Map<String, WorldPoint> points = new HashMap<>();
		destinations.forEach((name, tiles) ->
		{
			PathfinderConfig.Route route = pathfinderConfig.route((WorldPoint) data.get("start"), tiles,
				(Map<Integer, Integer>) data.get("ownedItems"), (Map<Integer, Integer>) data.get("dailyCounts"));
			if (route != null)
			{
				costs.put(name, route.cost);
				points.put(name, route.end);
			}
		});
		reply("result", Map.of("id", data.get("id"), "costs", costs, "points", points,
			"reason", costs.size() == destinations.size() ? "TARGET_REACHED" : "SEARCH_EXHAUSTED"));
	}

	private void reply(String name, Map<String, Object> data)
	{
		eventBus.post(new PluginMessage(NAMESPACE, name, data));
	}
}
