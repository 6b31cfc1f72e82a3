/*
 * Tracks a run's position in a RoutePlan: index points at the current stop, completed holds
 * finished patch keys, and skipped holds passed-over stop indices. observe takes one set of
 * observations per tick and completes a patch after two ready readings in a row. It moves to the
 * next stop once every patch there is completed or optionally skipped. Transient fields are not
 * saved, so restore must run after loading saved progress.
 */
package brivevio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RunProgress {
	public RoutePlan plan; public int index; public Set<String> completed = new HashSet<>();
	public Set<Integer> skipped = new HashSet<>(); public Set<String> contractSkipped = new HashSet<>();
	/**
	 * Counts consecutive ready readings per patch key; cleared when the stop changes and on
	 * interrupt, skip and previous.
	 */
	private transient Map<String, Integer> stableTicks = new HashMap<>();
	private transient Map<String, String> status = new HashMap<>();
	private transient Set<String> optionalSkipped = new HashSet<>(), planted = new HashSet<>();
	public Set<String> optionalStarted = new HashSet<>();
	public RunProgress(RoutePlan plan) { this.plan=plan; }
	/**
	 * index may equal the number of stops, which means the run is finished.
	 */
	public void restore() { if (index<0 || index>plan.stops.size() || completed==null || skipped==null) throw new IllegalArgumentException("Invalid saved farm progress"); if (contractSkipped==null) contractSkipped=new HashSet<>(); stableTicks=new HashMap<>(); status=new HashMap<>(); planted=new HashSet<>(); optionalSkipped=new HashSet<>(); if (optionalStarted==null) optionalStarted=new HashSet<>(); }
	public boolean finished() { return index>=plan.stops.size(); }
	public RoutePlan.Stop current() { return finished() ? null : plan.stops.get(index); }
	public RoutePlan.Patch target() { if (finished()) return null; return current().patches.stream().filter(p->!completed.contains(p.key) && !optionalSkipped.contains(p.key)).findFirst().orElse(null); }
	/**
	 * Collects keys that still need planting from the current stop onward, leaving out skipped
	 * stops, harvest-only patches, and patches that are completed, last seen planted or optionally
	 * skipped.
	 */
	public Set<String> remainingPlantingKeys() { Set<String> keys=new HashSet<>(); for (int i=index;i<plan.stops.size();i++) if (!skipped.contains(i)) for (RoutePlan.Patch p : plan.stops.get(i).patches) if (!p.harvestOnly && !completed.contains(p.key) && !planted.contains(p.key) && !optionalSkipped.contains(p.key)) keys.add(p.key); return keys; }
	public String status(RoutePlan.Patch patch) { return completed.contains(patch.key)?"Done":optionalSkipped.contains(patch.key)?"Skipped: seeds not carried":status.getOrDefault(patch.key,"unknown".equals(patch.observedState)?"Check patch state":"Pending"); }
	/**
	 * An uncompleted optional-seed patch is skipped when fewer seeds are carried than required,
	 * unless its slot is active: already started and planted, judged from the observation or, if
	 * there is none, from the last planted reading. For example, needing 3 and carrying 2 skips an
	 * unstarted patch but keeps a started, planted one. The current target is then marked started.
	 * Returns true when the skipped set changed.
	 */
	public boolean optionalSupplies(Map<Integer,Integer> carried,Map<String,Observation> observations){Set<String> before=new HashSet<>(optionalSkipped);for(RoutePlan.Stop s:plan.stops)for(RoutePlan.Patch p:s.patches)if(p.optionalSeedId!=0&&!completed.contains(p.key)){Observation o=observations.get(p.key);boolean activeSeedSlot=optionalStarted.contains(p.key)&&((o!=null&&o.planted)||(o==null&&planted.contains(p.key)));if(carried.getOrDefault(p.optionalSeedId,0)<p.optionalSeedQuantity&&!activeSeedSlot)optionalSkipped.add(p.key);else optionalSkipped.remove(p.key);}RoutePlan.Patch t=target();if(t!=null&&t.optionalSeedId!=0&&!optionalSkipped.contains(t.key))optionalStarted.add(t.key);return !before.equals(optionalSkipped);}
	public boolean observe(Map<String, Observation> states,boolean readyActions) {
		if (finished()) return false; boolean advanced=false;
		for (RoutePlan.Patch p : current().patches) {
			if (completed.contains(p.key) || optionalSkipped.contains(p.key)) continue;
			// A patch with no observation this tick loses its ready streak.
			Observation state=states.get(p.key); if (state==null) {stableTicks.remove(p.key);continue;}
			if (state.planted) planted.add(p.key); else planted.remove(p.key);
			// When readyActions is set, ready also needs caredFor, so a planted patch without it
			// shows as compost unverified.
			boolean ready=state.planted&&(!readyActions||state.caredFor); status.put(p.key,state.planted&&!ready?"Planted; compost unverified":state.label);
			// a patch counts as done only after two consecutive ready observations
			int stable=ready?stableTicks.getOrDefault(p.key,0)+1:0;
			// Ready, ready gives counts 1 then 2 and completes the patch; ready, not ready, ready
			// gives 1, 0, 1.
			stableTicks.put(p.key,stable); if (stable>=2) {completed.add(p.key);advanced=true;}
		}
		// This can advance even if no patch was completed this call, for example when every
		// remaining patch is optionally skipped.
		if (current().patches.stream().allMatch(p->completed.contains(p.key)||optionalSkipped.contains(p.key))) {index++;stableTicks.clear();advanced=true;}
		return advanced;
	}
	public void interrupt() { stableTicks.clear(); }
	public void skip() { if (!finished()) {skipped.add(index++);stableTicks.clear();} }
	/**
	 * Does nothing at the first stop; otherwise it steps back, clears that stop's skip mark and
	 * resets its patches' completion and optional-started marks so they are judged again.
	 */
	public void previous() { if (index==0) return; index--; skipped.remove(index); current().patches.forEach(p -> {completed.remove(p.key); optionalStarted.remove(p.key);}); stableTicks.clear(); }
	public static final class Observation {
		public final boolean planted; public final boolean caredFor; public final String label; final PatchAction action; final int farmerId; final String patchName;
		/**
		 * The farmer id of -1 never matches a farmer, and the patch name is empty, so no suffix is
		 * added.
		 */
		public Observation(boolean planted, boolean caredFor, String label) { this(planted,caredFor,label,PatchAction.INSPECT,-1,""); }
		Observation(boolean planted, boolean caredFor, String label, PatchAction action, int farmerId, String patchName) { this.planted=planted; this.caredFor=caredFor; this.label=label; this.action=action; this.farmerId=farmerId; this.patchName=patchName; }
	}
}
