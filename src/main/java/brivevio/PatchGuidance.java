/*
 * Turns a planned patch and its latest observation into an on-screen hint. read only gives a hint
 * when the player is within 25 tiles, on the patch's plane and outside an instance. It then finds
 * the patch's scene object, or for the contract NPC patch an NPC, reads the object's live impostor
 * actions and asks PatchAction.next for the step. leprechaun may then swap that hint for a
 * WITHDRAW hint when the step's tool or compost is stored with the tool leprechaun but not
 * carried. Highlight is the immutable result both methods return.
 */
package brivevio;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;

final class PatchGuidance {
	@Inject private Client client;

	Highlight read(RoutePlan.Patch patch, RunProgress.Observation observation, boolean readyActions) {
		if (patch==null || observation==null || client.getLocalPlayer()==null || client.getLocalPlayer().getWorldLocation().distanceTo(patch.point())>25) return null;
		WorldView top = client.getTopLevelWorldView();
		if (top==null || top.isInstance() || patch.plane!=top.getPlane()) return null;
		// Contract NPC patches have no scene object. Once the observation reports them planted
		// there is nothing to show; otherwise the first loaded NPC with exactly this name gets the
		// talk hint, and there is no hint if none is loaded.
		if (ContractState.jane(patch)) {
			if (observation.planted) return null;
			for (NPC npc : top.npcs()) if (npc.getName()!=null && npc.getName().equals("Guildmaster Jane")) return new Highlight(patch,null,npc,PatchAction.TALK_JANE,"Talk to Guildmaster Jane");
			return null;
		}
		GameObject object = findPatch(top,patch); if (object==null) return null;
		ObjectComposition definition = client.getObjectDefinition(object.getId()); if (definition==null) return null;
		// Multi-stage objects expose their current appearance through an impostor, and only its
		// actions reflect the patch's present stage; a null definition at either step drops the
		// hint.
		if (definition.getImpostorIds()!=null) definition = definition.getImpostor(); if (definition==null) return null;
		PatchAction action = PatchAction.next(observation,definition.getActions(),readyActions); if (action==PatchAction.DONE) return null;
		NPC farmer = null;
		// Picks the nearest NPC within 30 tiles whose base or transformed id equals the observed
		// farmer id; because the comparison is strict, a tie keeps the NPC seen first.
		if (action==PatchAction.PAY_CLEAR && observation.farmerId>0) for (NPC npc : top.npcs()) if (matchesFarmer(npc,observation.farmerId) && npc.getWorldLocation().distanceTo(patch.point())<=30 && (farmer==null || npc.getWorldLocation().distanceTo(patch.point())<farmer.getWorldLocation().distanceTo(patch.point()))) farmer=npc;
		// A WITHDRAW step reuses the observation's label as the instruction, so the text comes
		// from whoever built the observation.
		String instruction = action==PatchAction.WITHDRAW ? observation.label : action.instruction(patch);
		if (action==PatchAction.PAY_CLEAR) {
			if (farmer!=null) instruction = "Pay "+farmer.getName()+" to clear tree";
			// The patch-name suffix is added even when no farmer was found and the default
			// instruction is kept.
			if (observation.patchName!=null && !observation.patchName.isEmpty()) instruction += " ("+observation.patchName+")";
		}
		return new Highlight(patch,object,farmer,action,instruction);
	}

	/**
	 * Returns the hint unchanged when the step needs no item, the item is already carried, or the
	 * leprechaun stores none of it; otherwise it returns a WITHDRAW hint with no scene object.
	 */
	Highlight leprechaun(Highlight highlight, NativeStock stock) {
		int item = 0;
		switch (highlight.action) {
			// rake
			case RAKE: item = 5341; break;
			// spade
			case CLEAR: case HARVEST: item = 952; break;
			case PLANT:
				// seed dibber, unless the patch takes saplings or seeds can be planted by hand
				if (!Set.of("TREE","FRUIT_TREE","HARDWOOD_TREE","CALQUAT","CELASTRUS","REDWOOD","CRYSTAL_TREE").contains(highlight.patch.type) && !NativeFarmingUnlocks.bareHandedPlanting(client)) item = 5343;
				break;
			case COMPOST:
				// any carried compost item is enough; otherwise pick the first stored one in order of preference
				if (stock.carried.getOrDefault(22997,0)>0 || stock.carried.getOrDefault(21483,0)>0 || stock.carried.getOrDefault(6034,0)>0) return highlight;
				// The first compost id is chosen only when storedBucketUsable(1) also holds,
				// otherwise the loop moves on to the next id; if none qualifies item stays 0 and
				// the original hint is returned.
				for (int candidate : new int[]{22997,21483,6034}) if (stock.leprechaun.getOrDefault(candidate,0)>0 && (candidate!=22997 || stock.storedBucketUsable(1))) {item=candidate;break;}
				break;
			default:
				break;
		}
		if (item==0 || stock.carried.getOrDefault(item,0)>0 || stock.leprechaun.getOrDefault(item,0)<=0) return highlight;
		NPC leprechaun = null;
		// Nearest NPC within 40 tiles whose name contains "leprechaun" in any case; it may stay
		// null, and the hint is still returned without an NPC.
		for (NPC npc : client.getTopLevelWorldView().npcs()) if (npc.getName()!=null && npc.getName().toLowerCase(Locale.ROOT).contains("leprechaun") && npc.getWorldLocation().distanceTo(highlight.patch.point())<=40 && (leprechaun==null || npc.getWorldLocation().distanceTo(highlight.patch.point())<leprechaun.getWorldLocation().distanceTo(highlight.patch.point()))) leprechaun=npc;
		return new Highlight(highlight.patch,null,leprechaun,PatchAction.WITHDRAW,"Collect "+client.getItemDefinition(item).getName()+" from tool leprechaun ("+stock.leprechaun.get(item)+" stored)");
	}

	/**
	 * Scans a 13 by 13 tile square (plus or minus 6 per axis) around the patch in scene
	 * coordinates, clamped by Math.max at the low edges and by array lengths at the high ones.
	 * Contract supplies match on object id, birdhouses on object id plus varp, and every other
	 * type on varbit. Returns the match closest to the patch point.
	 */
	private GameObject findPatch(WorldView view, RoutePlan.Patch patch) {
		if (view.getScene()==null) return null;
		Tile[][] tiles = view.getScene().getTiles()[patch.plane];
		int x0 = patch.x-view.getBaseX();
		int y0 = patch.y-view.getBaseY();
		// A large object is returned by every tile it covers, so this identity set makes each one
		// be checked only once.
		Set<GameObject> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		GameObject closest = null;
		for (int x = Math.max(0,x0-6); x<=x0+6 && x<tiles.length; x++) for (int y = Math.max(0,y0-6); y<=y0+6 && y<tiles[x].length; y++) {
			Tile tile = tiles[x][y];
			if (tile==null) continue;
			for (GameObject object : tile.getGameObjects()) {
				if (object==null || !visited.add(object) || object.getPlane()!=patch.plane) continue;
				ObjectComposition definition = client.getObjectDefinition(object.getId());
				if (definition==null) continue;
				boolean match = "CONTRACT_SUPPLIES".equals(patch.type) ? object.getId()==patch.objectId :
					"BIRDHOUSE".equals(patch.type) ? object.getId()==patch.objectId && definition.getVarPlayerId()==patch.varp : definition.getVarbitId()==patch.varbit;
				if (match && (closest==null || object.getWorldLocation().distanceTo(patch.point())<closest.getWorldLocation().distanceTo(patch.point()))) closest=object;
			}
		}
		return closest;
	}

	/**
	 * A non-positive id never matches, which excludes the -1 farmer id from the short Observation
	 * constructor; the transformed composition covers NPCs whose id changes by state.
	 */
	static boolean matchesFarmer(NPC npc, int farmerId) {
		if (npc==null || farmerId<=0) return false;
		NPCComposition composition = npc.getTransformedComposition();
		return npc.getId()==farmerId || (composition!=null && composition.getId()==farmerId);
	}

	static final class Highlight {
		final RoutePlan.Patch patch; final GameObject object; final NPC farmer; final PatchAction action; final String instruction;
		Highlight(RoutePlan.Patch patch, GameObject object, NPC farmer, PatchAction action, String instruction) {this.patch=patch;this.object=object;this.farmer=farmer;this.action=action;this.instruction=instruction;}
	}
}
