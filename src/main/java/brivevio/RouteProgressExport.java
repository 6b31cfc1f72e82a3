/*
 * Writes run state as JSON files into one directory from a single daemon thread. Each setter
 * stores its newest JSON string in its own slot, replacing any value not yet written. Every 250 ms
 * flush takes and clears every slot and writes each value through a temporary file moved into
 * place, so only the latest value per file reaches disk and readers see whole files. close queues
 * inactive and null values, then runs a final flush.
 */
package brivevio;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RouteProgressExport implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(RouteProgressExport.class);
	private final Gson gson; private final Path directory; private final AtomicReference<String> pending = new AtomicReference<>();
	/**
	 * captured lets close write a null progress only if progress was ever captured; ownerProfile
	 * keeps the last non-blank profile across calls.
	 */
	private final ScheduledExecutorService writer; private boolean captured; private String ownerProfile;
	private final AtomicReference<String> pendingActivities = new AtomicReference<>();
	private final AtomicReference<String> pendingTravel = new AtomicReference<>();
	private final AtomicReference<String> pendingNative = new AtomicReference<>();
	private final AtomicReference<String> pendingOwner = new AtomicReference<>();
	private final AtomicReference<String> pendingContract = new AtomicReference<>();

	RouteProgressExport(Gson gson, Path directory) {
		this.gson = gson; this.directory = directory;
		// A daemon thread, so a pending write never keeps the JVM running.
		writer = Executors.newSingleThreadScheduledExecutor(r -> {Thread t = new Thread(r,"farm-progress-writer");t.setDaemon(true);return t;});
		// The first flush runs at once, and each later one starts 250 ms after the previous one
		// finishes.
		writer.scheduleWithFixedDelay(this::flush,0,250,TimeUnit.MILLISECONDS);
	}

	void capture(RunProgress progress) {
		captured=true;
		Map<String,Object> value = new LinkedHashMap<>();
		value.put("schema",1); value.put("account","SampleHero"); value.put("observedAt",System.currentTimeMillis());
		// With null progress the planting keys are written as an empty set.
		value.put("progress",progress); value.put("plantingPatchKeys",progress==null?Set.of():progress.remainingPlantingKeys());
		pending.set(gson.toJson(value));
	}

	void contract(ContractState state) { pendingContract.set(gson.toJson(state)); }

	Future<?> publishContract(ContractState state) {
		// Clears the contract slot first so an older queued value is not written over this one
		// later; the returned Future fails with IllegalStateException when the write fails.
		String json=gson.toJson(state); pendingContract.set(null);
		return writer.submit(()->{if (!write("samplehero-contract.json",json)) throw new IllegalStateException("Unable to publish fresh contract observation");});
	}

	void activities(DailyActivities activities) { pendingActivities.set(gson.toJson(activities)); }
	void travel(DailyTravelState state) { pendingTravel.set(gson.toJson(state)); }
	/**
	 * An empty plan is ignored and leaves any queued plan in place.
	 */
	void nativePlan(Map<String,Object> plan) { if (!plan.isEmpty()) pendingNative.set(gson.toJson(plan)); }
	void nativeOwner(boolean active, String profile) {
		if (profile != null && !profile.isBlank()) ownerProfile = profile;
		// Nothing is queued until some non-blank profile has been given at least once.
		if (ownerProfile == null) return;
		pendingOwner.set(gson.toJson(Map.of("schema",1,"owner","farm-run-companion","account","SampleHero",
			"profile",ownerProfile,"authoritative",true,"active",active,"pid",ProcessHandle.current().pid(),
			"updatedAt",System.currentTimeMillis())));
	}

	private void flush() {
		write("native-planner-owner.json",pendingOwner.getAndSet(null));
		write("native-plan.json",pendingNative.getAndSet(null));
		write("samplehero-activities.json",pendingActivities.getAndSet(null));
		write("samplehero-travel.json",pendingTravel.getAndSet(null));
		write("samplehero.json",pending.getAndSet(null));
		write("samplehero-contract.json",pendingContract.getAndSet(null));
	}

	private boolean write(String name, String json) {
		// An empty slot means nothing is queued, and that counts as success.
		if (json==null) return true;
		// The temporary file sits in the target directory so the atomic move can replace the file
		// in one step; the finally block deletes the temporary file only if the move did not
		// happen, and any exception is logged and reported as false.
		try {Files.createDirectories(directory);Path temp=Files.createTempFile(directory,".progress-",".tmp");try{Files.writeString(temp,json);Files.move(temp,directory.resolve(name),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}finally{Files.deleteIfExists(temp);}return true;} catch (Exception e) {LOG.warn("Unable to export farm run progress",e);return false;}
	}

	/**
	 * Gson writes the null values as the literal null, so readers see cleared state. The blank
	 * profile keeps the remembered one. After shutdown the queued final flush still runs but
	 * periodic flushes stop.
	 */
	@Override public void close() {nativeOwner(false,"");if (captured) capture(null);contract(null);travel(null);activities(null);writer.execute(this::flush);writer.shutdown();}
}
