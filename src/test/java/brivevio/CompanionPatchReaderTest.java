/*
 * Checks the companion patch reader against a started host and its farming data. One test boots
 * the host on a written world file, ticks so the varbits load, stores a compost state in the
 * profile config, and then reads the next action of every Catherby patch. The other test hands
 * validate plans whose patch either lacks a varbit in the farming data or has the wrong type, and
 * expects each plan to be refused.
 */
package brivevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.timetracking.farming.CompostState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanionPatchReaderTest
{
	@TempDir
	Path dir;

	@Test
	void readsTheNextActionOfEachCatherbyPatch() throws Exception
	{
		// This is set before main, so the host keeps its files in the temporary directory.
		System.setProperty("runelite.dir", dir.toString());
		Path world = dir.resolve("world.json");
		// allotments weeded (0) and raked (3), limpwurt diseased at stage 1, ranarr growing at stage 1
		Files.writeString(world, "{\"gameState\":\"LOGGED_IN\",\"player\":{\"name\":\"Fernwood\",\"x\":2810,\"y\":3463,\"plane\":0},"
			+ "\"varbits\":{\"4771\":0,\"4772\":3,\"4773\":425,\"4774\":405}}");
		// With --no-loop the test drives each tick itself through RuneLite.tick.
		RuneLite.main(new String[] {"--world", world.toString(), "--no-loop"});
		try
		{
			// One tick loads the world file's state into the client before anything reads varbits.
			RuneLite.tick();
			// Compost comes from the time-tracking profile config under region.varbit.compost, not
			// from a varbit. The herb patch is marked supercomposted here, before the read.
			RuneLite.getInjector().getInstance(ConfigManager.class)
				.setRSProfileConfiguration("timetracking", "11062.4774.compost", CompostState.SUPERCOMPOST);
			// Region 11062 keeps only the Catherby patches, and each one is turned into the route
			// target the reader expects.
			List<RoutePlan.Patch> patches = NativeRules.DATA.patches.stream().filter(patch -> patch.region == 11062)
				.map(NativePatchStates::target).collect(Collectors.toList());

			Map<String, RunProgress.Observation> read = RuneLite.getInjector().getInstance(CompanionPatchReader.class)
				.read(RuneLite.getInjector().getInstance(Client.class), patches);

			// Keys are the region and the varbit joined by a dot. The weeded allotment still wants
			// a rake, while the raked one is ready to plant.
			assertEquals(PatchAction.RAKE, read.get("11062.4771").action);
			assertEquals(PatchAction.PLANT, read.get("11062.4772").action);
			assertEquals(PatchAction.CURE, read.get("11062.4773").action);
			assertEquals(PatchAction.DONE, read.get("11062.4774").action);
			assertTrue(read.get("11062.4774").planted);
		}
		finally
		{
			RuneLite.shutdown();
		}
	}

	@Test
	void validateRefusesAPatchTheFarmingDataDoesNotHold()
	{
		// Catherby has no varbit 4775, and its varbit 4774 is the herb patch
		int[] varbits = {4775, 4774};
		String[] types = {"HERB", "FLOWER"};
		for (int i = 0; i < varbits.length; i++)
		{
			RoutePlan.Patch patch = new RoutePlan.Patch();
			patch.region = 11062;
			patch.varbit = varbits[i];
			patch.type = types[i];
			patch.x = 2813;
			patch.y = 3463;
			RoutePlan plan = new RoutePlan();
			plan.mode = "herbs";
			plan.stops = List.of(NativeContractPlanner.stop("Catherby", "", patch));
			// Each case must fail on its own: one gives a varbit Catherby lacks, the other gives a
			// known varbit with the wrong patch type.
			assertThrows(IllegalArgumentException.class, () -> CompanionPatchReader.validate(plan));
		}
	}
}
