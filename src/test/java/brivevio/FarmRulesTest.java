/*
 * Exercises planner, progress and route rules without starting the host. The tests cover how a run
 * advances on repeated patch readings, how a missing supply blocks a herb plan, and why a patch
 * known to hold weeds stays a route candidate. They also cover when a contract loop reloads, when
 * Miscellania directions switch, and that an overlay hint with nothing to point at still draws.
 * Two helpers build a bare patch from a key and planner facts for a Farming 75 account with
 * default preferences.
 */
package brivevio;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import net.runelite.api.coords.WorldPoint;

import org.junit.jupiter.api.Test;

class FarmRulesTest
{
	private static RoutePlan.Patch patch(String key)
	{
		RoutePlan.Patch patch = new RoutePlan.Patch();
		patch.key = key;
		return patch;
	}

	/**
	 * Only the carried map holds items; the other two item maps in the stock are empty.
	 */
	private static NativeFarmPlanner.Facts facts(Map<Integer, Integer> carried)
	{
		NativeFarmPlanner.Facts facts = new NativeFarmPlanner.Facts();
		facts.account = "Birch";
		facts.farming = 75;
		facts.preferences = NativePreferences.defaults(false);
		facts.stock = new NativeStock("p", Map.of(), Map.of(), carried, true, false);
		return facts;
	}

	@Test
	void patchCompletesAfterTwoReadyReadingsInARow()
	{
		RoutePlan plan = new RoutePlan();
		plan.stops = List.of(NativeContractPlanner.stop("A", "", patch("1.1")), NativeContractPlanner.stop("B", "", patch("2.1")));
		RunProgress progress = new RunProgress(plan);
		// The two observations differ only in their second flag, which is the one the completion
		// rule waits on when compost is awaited.
		RunProgress.Observation planted = new RunProgress.Observation(true, false, "Planted");
		RunProgress.Observation composted = new RunProgress.Observation(true, true, "Planted");

		// Waiting for compost, planting alone never completes the patch
		assertFalse(progress.observe(Map.of("1.1", planted), true));
		// Two planted readings in a row still do not complete the patch while compost is awaited,
		// and the status names the missing check.
		assertFalse(progress.observe(Map.of("1.1", planted), true));
		assertEquals("Planted; compost unverified", progress.status(plan.stops.get(0).patches.get(0)));
		// The first composted reading begins a fresh count, because the planted readings before it
		// do not count toward completion.
		assertFalse(progress.observe(Map.of("1.1", composted), true));
		// A tick without a reading starts the count again
		assertFalse(progress.observe(Map.of(), true));
		assertFalse(progress.observe(Map.of("1.1", composted), true));
		// The second composted reading in a row completes the patch and moves the index on to the
		// next stop.
		assertTrue(progress.observe(Map.of("1.1", composted), true));
		assertEquals(1, progress.index);
		// Not waiting for compost, planting is enough
		assertFalse(progress.observe(Map.of("2.1", planted), false));
		// With compost not awaited, two planted readings in a row complete the last stop and
		// finish the run.
		assertTrue(progress.observe(Map.of("2.1", planted), false));
		assertTrue(progress.finished());
	}

	@Test
	void herbPlanIsBlockedWhileASupplyIsMissing()
	{
		// One ranarr seed, spade, rake and supercompost, but no seed dibber
		NativeFarmPlanner.Plan plan = NativeFarmPlanner.plan("herbs", facts(Map.of(5295, 1, 952, 1, 5341, 1, 6034, 9)));

		// The plan still lists one of item 5343 among its supplies, while readiness is blocked
		// with nothing ready.
		assertEquals(1, plan.supplies.get(5343));
		assertEquals("blocked", plan.readiness.status);
		assertEquals(0, plan.readiness.ready);
		String detail = plan.readiness.detail;
		// indexOf equals lastIndexOf when the text occurs once or not at all. So these checks
		// reject only a message that is repeated, such as once for each patch.
		assertEquals(detail.indexOf("Need 1 item 5343"), detail.lastIndexOf("Need 1 item 5343"));
		assertEquals(detail.indexOf("herb seed for Falador"), detail.lastIndexOf("herb seed for Falador"));
	}

	@Test
	void knownWeedyPatchStaysARouteCandidate()
	{
		// A willow sapling; Falador's tree patch was seen weeded (weeds grow too)
		NativeFarmPlanner.Facts facts = facts(Map.of(5371, 1));
		NativePatchStates.State weeds = new NativePatchStates.State();
		weeds.known = true;
		weeds.produce = "WEEDS";
		weeds.state = "GROWING";
		facts.patches = Map.of("11828.4771", weeds);

		// The patch is known, but it holds growing weeds, so Falador must remain a location and
		// one tree is still wanted.
		NativeRouteOrder.Problem problem = NativeRouteOrder.problem("trees", facts);

		// The problem's signature is shown as the failure message.
		assertTrue(problem.locations.contains("Falador"), problem.signature());
		assertEquals(Map.of("TREE", 1), problem.quotas);
	}

	@Test
	void contractLoopReloadsOnlyWhenTheAssignmentMoved()
	{
		RoutePlan plan = new RoutePlan();
		plan.contractLoop = true;
		plan.contractId = 19;
		plan.contractCount = 3;
		// While looping, a change in the contract id, the count or the last argument each reloads.
		// Once looping is off, nothing reloads.
		assertFalse(ContractWorkflow.assignmentChanged(plan, 19, 3, 0));
		assertTrue(ContractWorkflow.assignmentChanged(plan, 20, 3, 0));
		assertTrue(ContractWorkflow.assignmentChanged(plan, 19, 4, 0));
		assertTrue(ContractWorkflow.assignmentChanged(plan, 19, 3, 1));
		plan.contractLoop = false;
		assertFalse(ContractWorkflow.assignmentChanged(plan, 20, 4, 1));
	}

	@Test
	void kingdomDirectionsSwitchAfterTwoFullApprovalReadingsInTheKingdom()
	{
		ActivityRoute route = new ActivityRoute("miscellania");
		WorldPoint kingdom = new WorldPoint(2527, 3850, 0);
		// A first qualifying reading inside the kingdom only starts the count.
		assertFalse(route.observeKingdom(kingdom, true, 127));
		// Leaving the kingdom or unsettled data start the count again
		assertFalse(route.observeKingdom(new WorldPoint(3222, 3218, 0), true, 127));
		assertFalse(route.observeKingdom(kingdom, false, 127));
		assertFalse(route.observeKingdom(kingdom, true, 127));
		// The second qualifying reading in a row switches the destination to the advisor.
		assertTrue(route.observeKingdom(kingdom, true, 127));
		assertTrue(route.destination.label.startsWith("Advisor Ghrim"));
		// Once the route has switched, a repeat of the same reading reports no change. A lower
		// third argument switches it again, this time to the approval patches.
		assertFalse(route.observeKingdom(kingdom, true, 127));
		assertTrue(route.observeKingdom(kingdom, true, 120));
		assertTrue(route.destination.label.startsWith("approval patches"));
		// A route for another activity does not switch on the same reading.
		assertFalse(new ActivityRoute("zaff").observeKingdom(kingdom, true, 127));
	}

	@Test
	void withdrawHintWithNoLeprechaunInSightDrawsWithoutFailing()
	{
		// Both null arguments leave the hint with nothing in the scene to outline, so drawing must
		// cope without them.
		PatchGuidance.Highlight hint = new PatchGuidance.Highlight(patch("1.1"), null, null, PatchAction.WITHDRAW, "Collect Rake");
		assertDoesNotThrow(() -> BriveVioOverlay.draw(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), hint));
	}
}
