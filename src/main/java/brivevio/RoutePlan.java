/*
 * Holds a farm route as plain fields filled by deserialisation: stops in visiting order, each with
 * up to six patches. validate must pass before a plan is used. It checks schema, account, mode,
 * size and freshness, then checks each patch against the rules for its type and the run mode, and
 * throws IllegalArgumentException at the first failure.
 */
package brivevio;

import renroro.MainAccountIdentity;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.runelite.api.coords.WorldPoint;

public final class RoutePlan {
	public int schema; public String account; public String mode; public String generatedAt;
	public int contractId; public int contractCount; public int contractComplete; public boolean contractLoop;
	public String sessionMessage;
	public List<Stop> stops;

	public static final class Stop { public String location; public String travel; public List<Patch> patches; }

	public static final class Patch {
		public String key; public int region; public int varbit; public int varp; public int objectId; public String type; public String crop;
		public String observedState; public String expectedProduce; public boolean harvestOnly;
		public int optionalSeedId; public int optionalSeedQuantity;
		public boolean upgradePreplant; public String contractPhase; public String replaceProduce; public String workKey;
		public int farmingLevelRequired;
		public List<ContractSupplies.Requirement> requirements;
		public int contractId; public int contractCount; public int contractComplete;
		public int x; public int y; public int plane;
		/**
		 * Builds a new WorldPoint on every call, so callers comparing points must use equals.
		 */
		public WorldPoint point() { return new WorldPoint(x,y,plane); }
		public Set<WorldPoint> targets() { return FarmApproach.targets(point()); }
	}

	public void validate(String accountId, boolean requireFresh) {
		// Allows at most 40 stops; the account is compared through
		// MainAccountIdentity.sameAccount, not by string equality.
		if (schema!=1 || !MainAccountIdentity.sameAccount(account,accountId) || !("herbs".equals(mode)||"trees".equals(mode)||"birdhouse".equals(mode)||"contract".equals(mode)) || stops==null || stops.size()>40) throw new IllegalArgumentException("Invalid account or farm route");
		// generatedAt must parse as an ISO-8601 instant, or Instant.parse throws before any
		// further check.
		Instant generated = Instant.parse(generatedAt);
		// The plan must be at most 120 seconds old and at most 30 seconds ahead of the local
		// clock, so a plan generated 90 seconds ago passes and one from 121 seconds ago fails.
		if (requireFresh && (generated.isBefore(Instant.now().minusSeconds(120)) || generated.isAfter(Instant.now().plusSeconds(30)))) throw new IllegalArgumentException("Farm route is stale; start a fresh run");
		Set<String> keys = new HashSet<>(); Set<String> kinds = Set.of("HERB","FLOWER","ALLOTMENT","TREE","FRUIT_TREE","HARDWOOD_TREE","CALQUAT","CRYSTAL_TREE","BIRDHOUSE","BUSH","CACTUS","CELASTRUS","REDWOOD","CONTRACT_NPC","CONTRACT_SUPPLIES");
		for (Stop stop : stops) {
			if (stop==null || stop.location==null || stop.location.length()>100 || stop.patches==null || stop.patches.isEmpty() || stop.patches.size()>6) throw new IllegalArgumentException("Invalid farm stop");
			for (Patch p : stop.patches) {
				// Optional seed supplies are allowed only on herb runs, only on patches that are
				// not harvest-only, and only when NativeRules accepts the seed id, quantity and
				// patch type together.
				if (p!=null && (p.optionalSeedId!=0 || p.optionalSeedQuantity!=0) && (!"herbs".equals(mode) || p.harvestOnly || !NativeRules.DATA.optionalCrop(p.optionalSeedId,p.optionalSeedQuantity,p.type))) throw new IllegalArgumentException("Invalid optional crop supplies");
				// the only supported harvest-only patch is one specific whiteberry bush on a herb run
				if (p!=null && p.harvestOnly && (!"herbs".equals(mode) || !"BUSH".equals(p.type) || !"WHITEBERRIES".equals(p.expectedProduce) || p.region!=10290 || p.varbit!=4771 || p.x!=2618 || p.y!=3226 || p.plane!=0 || p.contractPhase!=null)) throw new IllegalArgumentException("Unsupported harvest-only patch");
				// Contract supplies need contract mode with contractLoop set, contract NPC patches
				// need contract mode and ContractState.jane, and birdhouses need birdhouse mode
				// and their reader's check. All other types need a positive varbit, a key equal to
				// region + "." + varbit (region 12 with varbit 34 gives "12.34"), and a mode other
				// than birdhouse. Keys must be unique across the whole route, coordinates must be
				// 1 to 16380, plane 0 to 3, and crop non-null with at most 100 characters.
				if (p==null || p.farmingLevelRequired<0 || p.farmingLevelRequired>99 || !kinds.contains(p.type) || p.region<=0 ||
					("CONTRACT_SUPPLIES".equals(p.type) ? !("contract".equals(mode) && contractLoop && ContractSupplies.valid(p)) :
						"CONTRACT_NPC".equals(p.type) ? !("contract".equals(mode) && ContractState.jane(p)) :
						"BIRDHOUSE".equals(p.type) ? !("birdhouse".equals(mode) && BirdHouseReader.valid(p)) : p.varbit<=0 || !(p.region+"."+p.varbit).equals(p.key) || "birdhouse".equals(mode))
					|| !keys.add(p.key) || p.x<1 || p.x>16380 || p.y<1 || p.y>16380 || p.plane<0 || p.plane>3 || p.crop==null || p.crop.length()>100) throw new IllegalArgumentException("Invalid farm patch");
			}
		}
	}
}
