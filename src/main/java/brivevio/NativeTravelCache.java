/*
 * Queues two kinds of route queries for the Shortest Path plugin, sends them one at a time as
 * plugin messages, and caches the answers per key. Supply jobs check that a run can be travelled
 * leg by leg and collect the supplies to pack. Cost jobs compare travel costs to named
 * destinations. The prepare methods enqueue jobs, and tick sends the current job's next request,
 * paced and timed out. Receive matches the reply by request id and either advances the job or
 * finishes it. The fields current, requestId and nextSend keep exactly one request in flight, and
 * finish caches the result before calling back.
 */
package brivevio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.events.PluginMessage;

final class NativeTravelCache
{
	/**
	 * Both values are in the units of the now arguments: a complete result is reused for 600 of
	 * them, and an unanswered request fails after 20.
	 */
	private static final long TTL=600, TIMEOUT=20;

	/**
	 * A null error means success; prefixes holds one packed-supply snapshot per completed leg, and
	 * partial marks cost answers that hit the search cutoff.
	 */
	static final class Result
	{
		final Map<Integer, Integer> supplies;
		final String error;
		boolean partial;
		Map<String, Integer> costs=Map.of();
		Map<String, WorldPoint> points=Map.of();
		List<Map<Integer, Integer>> prefixes=List.of();

		/**
		 * Supplies are copied, so later changes to the caller's map cannot alter a cached result.
		 */
		Result(Map<Integer, Integer> supplies, String error){this.supplies=Map.copyOf(supplies); this.error=error;}
	}

	/**
	 * A non-null destinations map marks a cost job, and tick and receive branch on that; supply
	 * jobs use targets, index and needs instead.
	 */
	private static final class Job
	{
		String key;
		WorldPoint start;
		List<WorldPoint> targets;
		NativeTravelNeeds needs;
		Map<String, WorldPoint> destinations;
		Map<Integer, Integer> owned, dailyCounts;
		Map<String, Integer> costs=new HashMap<>();
		Map<String, WorldPoint> reached=new HashMap<>();
		boolean incomplete;
		/**
		 * Stays null unless the first cost reply is partial; after that it queues the destination
		 * names still lacking a cost, and its head is the one being queried.
		 */
		java.util.Deque<String> retryDestinations;
		/**
		 * Position of the next target leg; a leg's start is the point reached by the previous leg.
		 */
		int index;
		Consumer<Result> callback;
		List<Map<Integer, Integer>> prefixes=new ArrayList<>(); // packed supplies after each leg
	}

	private static final class Cached
	{
		long at; Result result;
		Cached(long at, Result result){this.at=at; this.result=result;}
	}

	private final Consumer<PluginMessage> send;
	private final Deque<Job> queue=new ArrayDeque<>();
	private final Map<String, Cached> cache=new HashMap<>();
	private String profile, requestId;
	private Job current;
	/**
	 * Epoch and serial together make each request id distinct, and nextSend keeps sends at least
	 * one unit of now apart.
	 */
	private long epoch, serial, sentAt, nextSend;

	NativeTravelCache(Consumer<PluginMessage> send){this.send=send;}

	/**
	 * Drops the queued jobs and the job in flight without calling their callbacks, so those
	 * callers never get an answer.
	 */
	void reset(String profile)
	{
		this.profile=profile; epoch++; nextSend=0;
		requestId=null; current=null; queue.clear();
		cache.clear();
	}

	void prepare(String profile, String kind, String farm, WorldPoint start, List<WorldPoint> targets,
			Map<Integer, Integer> owned, Set<Integer> worn, IntFunction<String> names, IntPredicate stackable,
			long now, Consumer<Result> callback)
	{
		prepare(profile,kind,farm,start,targets,owned,worn,names,stackable,Map.of(),now,callback);
	}

	void prepare(String profile, String kind, String farm, WorldPoint start, List<WorldPoint> targets,
			Map<Integer, Integer> owned, Set<Integer> worn, IntFunction<String> names, IntPredicate stackable,
			Map<Integer, Integer> dailyCounts, long now, Consumer<Result> callback)
	{
		if (!Objects.equals(this.profile, profile)) reset(profile);
		// The start point is not in this key, so the same farm, kind and targets reuse a cached
		// result even from a different start.
		String key=farm+"|"+kind+"|"+targets;
		var cached=cache.get(key);
		// A cache hit answers synchronously, before prepare returns.
		if (cached!=null && now-cached.at<TTL){callback.accept(cached.result); return;}
		// A duplicate request is ignored, and its callback is never called; only the job already
		// queued or running reports back.
		if (current!=null && current.key.equals(key) || queue.stream().anyMatch(j->j.key.equals(key))) return;
		// Older queued supply jobs for the same farm are replaced by this one; cost keys begin
		// with "cost:", so they are untouched, and the running job also continues.
		queue.removeIf(j->j.key.startsWith(farm+"|"));
		var job=new Job();
		job.key=key; job.start=start; job.targets=List.copyOf(targets);
		job.needs=new NativeTravelNeeds(owned, worn, names, stackable);
		// Seeding the daily counts makes the leg checks count from teleports already used.
		job.needs.dailyCounts.putAll(dailyCounts);
		job.callback=callback;
		queue.add(job);
	}

	void prepareCosts(String profile, String kind, String farm, WorldPoint start,
			Map<String, WorldPoint> destinations, Map<Integer, Integer> owned, Map<Integer, Integer> dailyCounts,
			long now, Consumer<Result> callback)
	{
		if (!Objects.equals(this.profile, profile)) reset(profile);
		// Unlike supply keys, cost keys include the start point, and no queued jobs are replaced.
		var key="cost:"+farm+"|"+kind+"|"+start+"|"+destinations;
		var cached=cache.get(key);
		if (cached!=null && now-cached.at<TTL){callback.accept(cached.result); return;}
		if (current!=null && current.key.equals(key) || queue.stream().anyMatch(j->j.key.equals(key))) return;
		var job=new Job();
		job.key=key; job.start=start; job.destinations=Map.copyOf(destinations);
		job.owned=Map.copyOf(owned); job.dailyCounts=Map.copyOf(dailyCounts); job.callback=callback;
		queue.add(job);
	}

	void tick(long now)
	{
		if (requestId!=null)
		{
			// A timeout finishes the job with an error, and that error is cached only briefly.
			if (now-sentAt>TIMEOUT) finish(now, new Result(Map.of(), "Shortest Path supply query timed out"));
			return;
		}
		// After a send or a finish, nothing else goes out until now reaches nextSend.
		if (now<nextSend) return;
		if (current==null) current=queue.poll();
		if (current==null) return;
		if (current.destinations!=null)
		{
			requestId="farm-costs:"+epoch+":"+(++serial); sentAt=now; nextSend=now+1;
			var merged=new TreeMap<String, Set<WorldPoint>>();
			current.destinations.forEach((name, point) ->
			{
				// The first cost request sends every destination; each later retry sends only the
				// head of retryDestinations.
				if (current.retryDestinations==null || name.equals(current.retryDestinations.peek()))
					merged.put(name, neighbours(point));
			});
			send.accept(new PluginMessage("shortestpath", "query-costs", Map.of("id", requestId,
					"start", current.start, "destinations", merged, "ownedItems", current.owned, "dailyCounts", current.dailyCounts)));
			return;
		}
		// Completion is found on the tick after the last leg's reply, not inside receive.
		if (current.index>=current.targets.size())
		{
			var result=new Result(current.needs.packed, null);
			result.prefixes=List.copyOf(current.prefixes);
			finish(now, result); return;
		}
		// Each leg asks for a route from the current start to the next target, offering only the
		// items still left after earlier legs.
		requestId="farm-supplies:"+epoch+":"+(++serial); sentAt=now; nextSend=now+1;
		send.accept(new PluginMessage("shortestpath",
				"query-supplies", Map.of("id", requestId, "start", current.start,
						"target", neighbours(current.targets.get(current.index)),
						"ownedItems", positive(current.needs.remaining),
						"dailyCounts", Map.copyOf(current.needs.dailyCounts))));
	}

	void receive(PluginMessage message, long now)
	{
		// Replies for other plugins, stale ids or a job dropped by reset are ignored.
		if (!"shortestpath".equals(message.getNamespace()) || !"result".equals(message.getName())
				|| requestId==null || !requestId.equals(message.getData().get("id")) || current==null) return;
		// Clearing the id lets tick send the next leg or retry.
		requestId=null;
		try
		{
			if (current.destinations!=null)
			{
				var costValue=message.getData().get("costs");
				var pointValue=message.getData().get("points");
				var reason=Objects.toString(message.getData().get("reason"), "ERROR");
				// A missing map or an unknown reason becomes an error result through the catch
				// below.
				if (!(costValue instanceof Map<?, ?>) || !(pointValue instanceof Map<?, ?>) ||
					!Set.of("TARGET_REACHED", "SEARCH_EXHAUSTED", "CUTOFF_REACHED").contains(reason))
					throw new IllegalStateException("Route comparison interrupted ("+reason+"); will retry");
				var result=new Result(Map.of(), null);
				result.partial="CUTOFF_REACHED".equals(reason);
				var costs=new HashMap<String, Integer>();
				var points=new HashMap<String, WorldPoint>();
				((Map<?,?>) costValue).forEach((key,value)->{
					// Negative costs are discarded, and retainAll then drops costs that have no
					// reached point.
					if (key instanceof String && value instanceof Number number && number.intValue()>=0)
						costs.put((String) key,number.intValue());});
				((Map<?,?>) pointValue).forEach((key,value)->{
					if (key instanceof String && value instanceof WorldPoint point)
						points.put((String) key,point);});
				costs.keySet().retainAll(points.keySet());
				current.costs.putAll(costs); current.reached.putAll(points);
				// On the first partial reply, every destination still lacking a cost is queued in
				// name order for a single-destination retry.
				if (current.retryDestinations==null && result.partial)
				{
					current.retryDestinations=new java.util.ArrayDeque<>();
					new TreeSet<>(current.destinations.keySet()).forEach(name->
					{ if (!current.costs.containsKey(name)) current.retryDestinations.add(name); });
				}
				else if (current.retryDestinations!=null)
				{
					String name=current.retryDestinations.removeFirst();
					current.incomplete |= result.partial && !current.costs.containsKey(name);
				}
				// If the first partial reply already covered every destination, the queue is empty
				// and the result finishes with partial false.
				if (current.retryDestinations!=null && !current.retryDestinations.isEmpty()) return;
				result.partial=current.incomplete;
				result.costs=Map.copyOf(current.costs); result.points=Map.copyOf(current.reached);
				finish(now, result); return;
			}
			if (!Boolean.TRUE.equals(message.getData().get("reached")))
				throw new IllegalStateException("No verified travel route ("+message.getData().get("reason")+")");
			// Throws if the leg's supplies cannot be covered, which ends the job with that
			// message.
			current.needs.accept(message.getData().get("transports"));
			var reached=message.getData().get("target");
			if (!(reached instanceof WorldPoint)) throw new IllegalStateException("Missing reached travel destination");
			// The next leg starts from the tile actually reached, which can be a neighbour of the
			// target rather than the target itself.
			current.start=(WorldPoint)reached; current.index++;
			current.prefixes.add(Map.copyOf(current.needs.packed)); // packed supplies after this leg
		}
		catch (RuntimeException e)
		{
			finish(now, new Result(Map.of(), e.getMessage()));
		}
	}

	private void finish(long now, Result result)
	{
		if (current==null) return;
		var job=current; current=null; requestId=null; nextSend=now+1;
		// Errors and partial results are backdated so they expire after 60 units: stored at now
		// 1000, the entry's time becomes 460 and expires at 1060.
		cache.put(job.key, new Cached(result.error==null && !result.partial?now:now-TTL+60, result));
		// Pruning runs only past 128 entries and removes only expired ones, so the cache can stay
		// larger.
		if (cache.size()>128) cache.entrySet().removeIf(entry->now-entry.getValue().at>=TTL);
		// State is cleared before the callback, so the callback may call prepare again.
		job.callback.accept(result);
	}

	private static Set<WorldPoint> neighbours(WorldPoint point)
	{
		return FarmApproach.targets(point);
	}

	private static Map<Integer, Integer> positive(Map<Integer, Integer> values)
	{
		var result=new HashMap<Integer, Integer>();
		// Items with zero or negative counts are left out of the offer.
		values.forEach((id, quantity)->{ if (quantity>0) result.put(id,quantity); });
		return result;
	}
}
