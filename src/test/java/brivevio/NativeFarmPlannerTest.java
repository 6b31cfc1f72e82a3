package brivevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NativeFarmPlannerTest
{
	@Test
	void herbRouteFromBundledRulesMatchesTheFarmingData()
	{
		NativeFarmPlanner.Facts facts = new NativeFarmPlanner.Facts();
		facts.account = "Fernwood";
		facts.now = System.currentTimeMillis() / 1000;
		facts.farming = 99;
		facts.preferences = NativePreferences.defaults(false);
		// ranarr, watermelon and limpwurt seeds, spade, rake, dibber, supercompost
		facts.stock = new NativeStock("Fernwood", Map.of(5295, 10, 5321, 30, 5100, 10, 952, 1, 5341, 1, 5343, 1, 6034, 20),
			Map.of(), Map.of(), true, false);

		NativeFarmPlanner.Plan plan = NativeFarmPlanner.plan("herbs", facts);

		// no quests: the four open herb locations in the fixed order, each herb, flower and two allotments
		assertEquals(List.of("Catherby", "Falador", "Ardougne", "Hosidius"),
			plan.route.stops.stream().map(stop -> stop.location).collect(Collectors.toList()));
		assertEquals(List.of("ALLOTMENT", "ALLOTMENT", "FLOWER", "HERB"),
			plan.route.stops.get(0).patches.stream().map(patch -> patch.type).collect(Collectors.toList()));
		assertEquals(4, plan.supplies.get(5295));
		assertEquals(24, plan.supplies.get(5321));
		// the route a run starts with passes both checks
		plan.route.validate("Fernwood", true);
		CompanionPatchReader.validate(plan.route);
	}
}
