/*
 * Stand-in of the host's time-tracking farming data for this project: every farming region the
 * project reads, by map region id. Regions drawn from the shared patch varbits (4771 to 4775)
 * reuse them, so a varbit means the patch of the region the player stands in.
 */
package net.runelite.client.plugins.timetracking.farming;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.coords.WorldPoint;

public class FarmingWorld
{
	private final Map<Integer, FarmingRegion> regions = new HashMap<>();

	FarmingWorld()
	{
		// Herb, flower and allotment groups
		add(herbRun(11062)); // Catherby
		add(herbRun(12083)); // Falador
		add(herbRun(10548)); // Ardougne
		add(herbRun(14391)); // Morytania
		add(herbRun(6967)); // Hosidius
		add(herbRun(6192)); // Varlamore
		add(new FarmingRegion(11321, new FarmingPatch("", 4771, PatchImplementation.HERB))); // Troll Stronghold
		add(new FarmingRegion(11325, new FarmingPatch("", 4771, PatchImplementation.HERB))); // Weiss
		add(new FarmingRegion(15148, new FarmingPatch("", 4771, PatchImplementation.ALLOTMENT),
			new FarmingPatch("", 4772, PatchImplementation.HERB))); // Harmony Island
		add(new FarmingRegion(9770, new FarmingPatch("", 4771, PatchImplementation.HERB))); // Anglers' Retreat
		// Tree and fruit tree patches, with the gardener paid to clear them
		add(new FarmingRegion(12594, new FarmingPatch("", 4771, PatchImplementation.TREE, 2342))); // Lumbridge, Fayeth
		add(new FarmingRegion(12854, new FarmingPatch("", 4771, PatchImplementation.TREE, 2341))); // Varrock, Treznor
		add(new FarmingRegion(11828, new FarmingPatch("", 4771, PatchImplementation.TREE, 2340))); // Falador, Heskel
		add(new FarmingRegion(11573, new FarmingPatch("", 4771, PatchImplementation.TREE, 2339))); // Taverley, Alain
		add(new FarmingRegion(9781, new FarmingPatch("", 4771, PatchImplementation.TREE, 1037),
			new FarmingPatch("", 4772, PatchImplementation.FRUIT_TREE, 2343))); // Gnome Stronghold, Prissy Scilla and Bolongo
		add(new FarmingRegion(9777, new FarmingPatch("", 4771, PatchImplementation.FRUIT_TREE, 2344))); // Tree Gnome Village, Gileth
		add(new FarmingRegion(11317, new FarmingPatch("", 4771, PatchImplementation.FRUIT_TREE, 2331))); // Catherby, Ellena
		add(new FarmingRegion(11058, new FarmingPatch("", 4771, PatchImplementation.FRUIT_TREE, 2330))); // Brimhaven, Garth
		add(new FarmingRegion(9265, new FarmingPatch("", 4771, PatchImplementation.FRUIT_TREE, 2349))); // Lletya, Liliwen
		add(new FarmingRegion(5427, new FarmingPatch("", 4771, PatchImplementation.TREE))); // Nemus Retreat
		add(new FarmingRegion(6702, new FarmingPatch("", 4771, PatchImplementation.FRUIT_TREE))); // Locus Oasis
		add(new FarmingRegion(11056, new FarmingPatch("", 4771, PatchImplementation.CALQUAT))); // Tai Bwo Wannai
		add(new FarmingRegion(5423, new FarmingPatch("", 4771, PatchImplementation.CALQUAT))); // Kastori
		add(new FarmingRegion(14651, new FarmingPatch("East", 4771, PatchImplementation.HARDWOOD_TREE),
			new FarmingPatch("Middle", 4772, PatchImplementation.HARDWOOD_TREE),
			new FarmingPatch("West", 4773, PatchImplementation.HARDWOOD_TREE))); // Fossil Island
		add(new FarmingRegion(13151, new FarmingPatch("", 4775, PatchImplementation.CRYSTAL_TREE))); // Prifddinas
		// Farming Guild, every patch of its contracts; Rosie and Nikkie clear its trees
		add(new FarmingRegion(4922,
			new FarmingPatch("", 4772, PatchImplementation.FLOWER),
			new FarmingPatch("North", 4773, PatchImplementation.ALLOTMENT),
			new FarmingPatch("South", 4774, PatchImplementation.ALLOTMENT),
			new FarmingPatch("", 4775, PatchImplementation.HERB),
			new FarmingPatch("", 7904, PatchImplementation.TREE, 8631),
			new FarmingPatch("", 7905, PatchImplementation.CACTUS),
			new FarmingPatch("", 7906, PatchImplementation.BUSH),
			new FarmingPatch("", 7907, PatchImplementation.REDWOOD),
			new FarmingPatch("", 7909, PatchImplementation.FRUIT_TREE, 8632),
			new FarmingPatch("", 7910, PatchImplementation.CELASTRUS)));
		add(new FarmingRegion(5021, new FarmingPatch("", 7908, PatchImplementation.HESPORI))); // Hespori cave
		add(new FarmingRegion(10290, new FarmingPatch("", 4771, PatchImplementation.BUSH))); // Ardougne Monastery
	}

	// The shared layout of a herb run stop
	private static FarmingRegion herbRun(int regionID)
	{
		return new FarmingRegion(regionID,
			new FarmingPatch("North", 4771, PatchImplementation.ALLOTMENT),
			new FarmingPatch("South", 4772, PatchImplementation.ALLOTMENT),
			new FarmingPatch("", 4773, PatchImplementation.FLOWER),
			new FarmingPatch("", 4774, PatchImplementation.HERB));
	}

	private void add(FarmingRegion region)
	{
		regions.put(region.getRegionID(), region);
	}

	/** The regions whose patches are drawn in the map region holding the point. */
	public Collection<FarmingRegion> getRegionsForLocation(WorldPoint location)
	{
		FarmingRegion region = regions.get(location.getRegionID());
		return region == null ? List.of() : List.of(region);
	}
}
