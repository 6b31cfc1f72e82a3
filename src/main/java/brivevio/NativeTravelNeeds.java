/*
 * Reserves the items a travel route needs, one leg at a time, against what the player owns. Each
 * transport lists requirements, and each requirement lists alternatives, any one of which is
 * enough. For each requirement it picks the cheapest alternative it can afford, checks the daily
 * teleport limits, and then reserves the picks. The remaining, packed, uses and dailyCounts maps
 * carry over between legs, so each call sees what earlier legs already took. A shortage or
 * malformed input throws, which fails the whole run.
 */
package brivevio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

final class NativeTravelNeeds
{
	/**
	 * Remaining counts what is still unspent after consumption; packed counts what must be
	 * carried, in insertion order; uses counts the charges spent per jewellery id.
	 */
	final Map<Integer, Integer> remaining, packed=new LinkedHashMap<>(), uses=new HashMap<>(),
			dailyCounts=new HashMap<>();
	private final Map<Integer, Integer> original;
	private final Set<Integer> worn;
	private final IntFunction<String> names;
	private final IntPredicate stackable;

	NativeTravelNeeds(Map<Integer, Integer> owned, Set<Integer> worn, IntFunction<String> names,
			IntPredicate stackable)
	{
		original=Map.copyOf(owned); remaining=new HashMap<>(owned);
		this.worn=worn; this.names=names; this.stackable=stackable;
	}

	void accept(Object rawTransports)
	{
		if (!(rawTransports instanceof List)) throw new IllegalArgumentException("Missing travel requirements");
		for (var transportValue : (List<?>) rawTransports)
		{
			if (!(transportValue instanceof Map<?, ?>)) throw new IllegalArgumentException("Invalid transport");
			var requirements=((Map<?, ?>) transportValue).get("requirements");
			if (!(requirements instanceof List)) throw new IllegalArgumentException("Update Shortest Path to support supply planning");
			var legNeed=new LinkedHashMap<Integer, Integer>(); Set<Integer> wornShared=new HashSet<>();
			for (var requirementValue : (List<?>) requirements)
			{
				if (!(requirementValue instanceof List)) throw new IllegalArgumentException("Invalid requirement");
				int selected=0, quantity=0, score=Integer.MAX_VALUE; boolean equipment=false;
				boolean unlocked=false;
				for (var alternativeValue : (List<?>) requirementValue)
				{
					if (!(alternativeValue instanceof Map<?, ?>)) throw new IllegalArgumentException("Invalid alternative");
					var alternative=(Map<?, ?>) alternativeValue;
					// An unlocked alternative meets the requirement with no item, and the whole
					// requirement is skipped even if an item was already picked.
					if (Boolean.TRUE.equals(alternative.get("unlocked"))) { unlocked=true; break; }
					if (!(alternative.get("quantity") instanceof Integer)) throw new IllegalArgumentException("Invalid quantity");
					int need=(Integer) alternative.get("quantity");
					if (need<=0) throw new IllegalArgumentException("Invalid quantity");
					for (var key : List.of("items", "staves", "offhands"))
					{
						var values=alternative.get(key);
						if (!(values instanceof List)) throw new IllegalArgumentException("Invalid alternatives");
						for (var value : (List<?>) values)
						{
							if (!(value instanceof Integer)) throw new IllegalArgumentException("Invalid item");
							int id=(Integer) value; boolean gear=!key.equals("items");
							if (gear && !worn.contains(id) && id!=772 && id!=9084) continue; // gear counts only if worn, apart from two exempt ids
							// Gear needs only one piece, while items need the alternative's full
							// quantity.
							int amount=gear ? 1 : need;
							if (remaining.getOrDefault(id,0)<amount) continue;
							// The lowest score wins, and ties keep the first one found: worn
							// counts 0, already packed 10, otherwise 20, plus penalties. An
							// unpacked ring of dueling(3) scores 23 against 28 for an unpacked
							// ring of dueling(8).
							int candidateScore=(worn.contains(id) ? 0 : packed.containsKey(id) ? 10 : 20) + duelingPenalty(id) + whistlePenalty(id);
							if (candidateScore<score){selected=id; quantity=amount; score=candidateScore; equipment=gear;}
						}
					}
				}
				if (unlocked) continue;
				if (selected==0) throw new IllegalStateException("Insufficient owned travel supplies for the whole run");
				// Within one leg, the same item picked for two requirements needs the larger
				// quantity, not the sum.
				legNeed.merge(selected,quantity,Math::max); if (equipment) wornShared.add(selected);
			}
			var dailyVarbit=((Map<?, ?>) transportValue).get("dailyVarbit");
			if (dailyVarbit instanceof Integer)
			{
				int varbit=(Integer) dailyVarbit, limit=(Integer) ((Map<?, ?>) transportValue).get("dailyLimit");
				// Checks before counting: with a limit of 2 and a count of 2, this leg throws.
				if (dailyCounts.getOrDefault(varbit,0)>=limit) throw new IllegalStateException("Daily teleport budget exhausted");
				dailyCounts.merge(varbit,1,Integer::sum);
			}
			// Only items that are not worn gear, on transports without a daily limit and marked
			// consumable, are spent as currency.
			for (var entry : legNeed.entrySet())
				reserve(entry.getKey(), entry.getValue(), !wornShared.contains(entry.getKey())
						&& dailyVarbit==null && Boolean.TRUE.equals(((Map<?, ?>) transportValue).get("consumable")));
		}
	}

	private static int whistlePenalty(int id)
	{
		// Gives three specific ids a small bias of 3, 2 and 1 in the selection score.
		return switch (id){case 29271 -> 3; case 29273 -> 2; case 29275 -> 1; default -> 0;};
	}

	private int duelingPenalty(int id)
	{
		String name=Objects.toString(names.apply(id),"").toLowerCase(java.util.Locale.ROOT);
		if (!name.startsWith("ring of dueling(")) return 0;
		int charges=charges(name);
		// Prefers rings with fewer charges left, but a ring with one charge gets 1000, so it is
		// used last.
		return charges==1?1000:charges;
	}

	private static int charges(String name)
	{
		// Reads the number in the last parentheses and returns 0 if there are none or the text is
		// not numeric.
		int open=name.lastIndexOf('('), close=name.lastIndexOf(')');
		if (open<0 || close<open) return 0;
		try{return Integer.parseInt(name.substring(open+1,close));}catch(NumberFormatException e){return 0;}
	}

	private void reserve(int id, int amount, boolean currency)
	{
		String name=Objects.toString(names.apply(id),"").toLowerCase(java.util.Locale.ROOT);
		int charges=charges(name);
		boolean jewellery=charges>0 && (name.startsWith("ring of dueling(")||name.startsWith("games necklace(")||
				name.startsWith("skills necklace(")||name.startsWith("amulet of glory(")||name.startsWith("combat bracelet(")||
				name.startsWith("digsite pendant(")||name.startsWith("teleport crystal(")||name.startsWith("crystal teleport seed(")||
				name.startsWith("ring of wealth(")||name.startsWith("burning amulet(")||name.startsWith("necklace of passage("));
		if (jewellery)
		{
			// Each use spends one charge, and the number of items to pack is the ceiling of uses
			// over charges: 9 uses of an 8-charge item pack 2 items and take 1 fully spent item
			// out of remaining.
			int used=uses.merge(id,1,Integer::sum), items=(used+charges-1)/charges;
			if (items>original.getOrDefault(id,0)) throw new IllegalStateException("Not enough jewellery charges");
			packed.put(id,items); remaining.put(id,original.get(id)-used/charges); return;
		}
		// Stackable items and consumable currency are deducted from remaining, and their amounts
		// add up in packed.
		if (stackable.test(id) || currency)
		{
			if (remaining.getOrDefault(id,0)<amount) throw new IllegalStateException("Not enough runes or travel currency");
			remaining.merge(id,-amount,Integer::sum); packed.merge(id,amount,Integer::sum);
		}
		else packed.merge(id,amount,Math::max);
	}
}
