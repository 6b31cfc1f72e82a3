/*
 * Chooses the next step to show for a farming patch from its last observation and the current menu
 * tags, and gives each step its display text, adding the crop name for planting.
 */
package brivevio;

import java.util.Arrays;

enum PatchAction
{
	INSPECT("Inspect patch"), RAKE("Rake patch"), CHECK_HEALTH("Check health"), HARVEST("Harvest"),
	PICK_BERRIES("Pick all whiteberries; leave bush planted"), PAY_CLEAR("Pay to clear tree"),
	CLEAR("Clear patch / stump"), PRUNE("Prune diseased tree"), CURE("Cure diseased crop"),
	PLANT("Plant"), COMPOST("Add supercompost / ultracompost"), DONE("Planting and care complete"),
	WITHDRAW("Withdraw required supplies"), TALK_JANE("Talk to Guildmaster Jane"),
	BUILD_HOUSE("Build birdhouse"), SEED_HOUSE("Fully seed birdhouse"),
	EMPTY_HOUSE("Empty and rebuild birdhouse");

	final String label;
	PatchAction(String label){this.label=label;}
	String instruction(RoutePlan.Patch patch){return this==PLANT ? "Plant "+patch.crop : label;}

	/**
	 * Checks run in order: no observation means inspect; a planted patch needs compost until it
	 * has been cared for; the inspect, berry, Jane and birdhouse steps are kept as they are; after
	 * that, the tags decide in priority order.
	 */
	static PatchAction next(RunProgress.Observation observation, String[] tags, boolean compost)
	{
		if (observation==null) return INSPECT;
		if (observation.planted) return compost && !observation.caredFor ? COMPOST : DONE;
		if (observation.action==INSPECT || observation.action==PICK_BERRIES ||
			observation.action==TALK_JANE || observation.action==BUILD_HOUSE ||
			observation.action==SEED_HOUSE || observation.action==EMPTY_HOUSE)
			return observation.action;
		if (has(tags,"Check-health")) return CHECK_HEALTH;
		if (observation.action==HARVEST && has(tags,"Pick-fruit")) return HARVEST;
		if (has(tags,"Clear")) return CLEAR;
		if (has(tags,"Prune")) return PRUNE;
		return observation.action;
	}

	private static boolean has(String[] tags, String wanted)
	{
		// Tags match without regard to case, and null tags match nothing.
		return tags!=null && Arrays.stream(tags).anyMatch(wanted::equalsIgnoreCase);
	}
}
