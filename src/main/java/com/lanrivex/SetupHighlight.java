/*
 * Reads a saved setup's highlight settings from JSON into a colour, an ordering flag and lists of
 * expected slots, then compares them with the current inventory, equipment and rune pouch.
 * differences returns the setup's own Slot objects that aren't satisfied. outlined turns those
 * into indexes in a list of item ids, using occurrence counts so that repeated ids map to distinct
 * positions. The caller's canonical operator groups item ids both for fuzzy slots and for
 * counting.
 */
package com.lanrivex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** How a saved setup is highlighted, read from its JSON. */
final class SetupHighlight
{
	private static final Logger log = LoggerFactory.getLogger(SetupHighlight.class);
	static final Color DEFAULT_COLOR = Color.RED;

	enum StackCompare
	{
		None,
		Standard,
		Greater_Than,
		Less_Than;

		/**
		 * Matches the exact constant name; anything else, null included, gives None.
		 */
		static StackCompare parse(String value)
		{
			for (StackCompare compare : values())
			{
				if (compare.name().equals(value))
				{
					return compare;
				}
			}
			return None;
		}

		boolean differs(int expected, int actual)
		{
			// Compares actual against expected: Standard reports any difference, Greater_Than only
			// more, Less_Than only fewer and None never; Greater_Than with 10 expected and 12 held
			// reports.
			int comparison = Integer.compare(actual, expected);
			switch (this)
			{
				case Standard:
					return comparison != 0;
				case Greater_Than:
					return comparison > 0;
				case Less_Than:
					return comparison < 0;
				default:
					return false;
			}
		}
	}

	/** One expected item; {@link #EMPTY} keeps a position in the layout. */
	static final class Slot
	{
		static final Slot EMPTY = new Slot(-1, 0);

		final int id;
		final int quantity;
		final boolean fuzzy;
		final StackCompare stackCompare;

		Slot(int id, int quantity)
		{
			this(id, quantity, false, StackCompare.None);
		}

		Slot(int id, int quantity, boolean fuzzy, StackCompare stackCompare)
		{
			this.id = id;
			this.quantity = quantity;
			this.fuzzy = fuzzy;
			this.stackCompare = stackCompare;
		}

		boolean isEmpty()
		{
			// Any id of zero or below counts as empty, not only the -1 of EMPTY.
			return id <= 0;
		}
	}

	private final Color color;
	private final boolean unordered;
	private final List<Slot> inventory;
	private final List<Slot> equipment;
	/**
	 * Null when the setup has no rune pouch, which turns off rune pouch checks.
	 */
	private final List<Slot> runePouch;

	SetupHighlight(Color color, boolean unordered, List<Slot> inventory, List<Slot> equipment)
	{
		this(color, unordered, inventory, equipment, null);
	}

	SetupHighlight(Color color, boolean unordered, List<Slot> inventory, List<Slot> equipment, List<Slot> runePouch)
	{
		this.color = color == null ? DEFAULT_COLOR : color;
		this.unordered = unordered;
		this.inventory = inventory;
		this.equipment = equipment;
		this.runePouch = runePouch;
	}

	static SetupHighlight parse(Gson gson, String json)
	{
		try
		{
			// A missing or false hd gives null, and so does any RuntimeException from malformed
			// JSON or a wrongly typed value, caught below.
			JsonObject root = json == null ? null : gson.fromJson(json, JsonObject.class);
			if (root == null || !root.has("hd") || !root.get("hd").getAsBoolean())
			{
				return null;
			}
			Color color = root.has("hc") ? gson.fromJson(root.get("hc"), Color.class) : null;
			boolean unordered = root.has("uh") && root.get("uh").getAsBoolean();
			List<Slot> runePouch = root.has("rp") && root.get("rp").isJsonArray() ? slots(root.getAsJsonArray("rp")) : null;
			// A missing inv or eq yields null from getAsJsonArray and so an empty list.
			return new SetupHighlight(color, unordered,
				slots(root.getAsJsonArray("inv")), slots(root.getAsJsonArray("eq")), runePouch);
		}
		catch (RuntimeException e)
		{
			log.debug("Couldn't read how a setup is highlighted", e);
			return null;
		}
	}

	private static List<Slot> slots(JsonArray array)
	{
		if (array == null)
		{
			return Collections.emptyList();
		}
		List<Slot> slots = new ArrayList<>(array.size());
		for (JsonElement element : array)
		{
			// Unreadable entries become EMPTY rather than being dropped, so later entries keep
			// their positions; q defaults to 1, f to false and sc to None.
			if (element == null || !element.isJsonObject() || !element.getAsJsonObject().has("id"))
			{
				slots.add(Slot.EMPTY);
				continue;
			}
			JsonObject slot = element.getAsJsonObject();
			slots.add(new Slot(
				slot.get("id").getAsInt(),
				slot.has("q") ? slot.get("q").getAsInt() : 1,
				slot.has("f") && slot.get("f").getAsBoolean(),
				slot.has("sc") ? StackCompare.parse(slot.get("sc").getAsString()) : StackCompare.None));
		}
		return slots;
	}

	Color getColor()
	{
		return color;
	}

	List<Slot> differences(List<Slot> inventory, List<Slot> equipment, List<Slot> runePouch, IntUnaryOperator canonical)
	{
		List<Slot> differences = new ArrayList<>();
		// Inventory is compared by position unless the setup is unordered; equipment always is,
		// and the rune pouch is checked only when the setup has one.
		if (unordered)
		{
			unorderedDifferences(inventory, canonical, differences);
		}
		else
		{
			orderedDifferences(this.inventory, inventory, canonical, differences);
		}
		orderedDifferences(this.equipment, equipment, canonical, differences);
		if (this.runePouch != null)
		{
			runePouchDifferences(runePouch, differences);
		}
		return differences;
	}

	Set<Integer> outlined(List<Slot> differences, List<Integer> itemIds, IntUnaryOperator canonical, IntUnaryOperator fuzzy)
	{
		Map<Slot, Integer> occurrences = occurrences(canonical);
		Set<Integer> outlined = new HashSet<>();
		for (Slot difference : differences)
		{
			// Each difference is matched to the positions holding its canonical id; a fuzzy slot
			// with no such position falls back to positions whose fuzzy value equals its own.
			int id = canonical.applyAsInt(difference.id);
			List<Integer> matches = positions(itemIds, candidate -> candidate == id);
			if (matches.isEmpty() && difference.fuzzy)
			{
				int fuzzyId = fuzzy.applyAsInt(id);
				matches = positions(itemIds, candidate -> fuzzy.applyAsInt(candidate) == fuzzyId);
			}
			if (!matches.isEmpty())
			{
				int occurrence = occurrences.getOrDefault(difference, 0);
				// The difference's occurrence among same-id slots picks which match to outline,
				// clamped to the last; with matches at 3 and 7, occurrences 0, 1 and 2 outline 3,
				// 7 and 7.
				outlined.add(matches.get(Math.min(occurrence, matches.size() - 1)));
			}
		}
		return outlined;
	}

	private static List<Integer> positions(List<Integer> values, IntPredicate matches)
	{
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < values.size(); i++)
		{
			if (matches.test(values.get(i)))
			{
				positions.add(i);
			}
		}
		return positions;
	}

	private Map<Slot, Integer> occurrences(IntUnaryOperator canonical)
	{
		// Keyed by the Slot object itself, so equal-looking slots keep separate counts and each
		// difference finds its own.
		Map<Slot, Integer> occurrences = new IdentityHashMap<>();
		Map<Integer, Integer> encountered = new HashMap<>();
		// Equipment is counted first, then inventory, then the rune pouch, so two inventory slots
		// of an id that is also worn get occurrences 1 and 2.
		List<List<Slot>> groups = new ArrayList<>(Arrays.asList(equipment, inventory));
		if (runePouch != null)
		{
			groups.add(runePouch);
		}
		for (List<Slot> group : groups)
		{
			for (Slot slot : group)
			{
				if (slot.isEmpty())
				{
					continue;
				}
				int id = canonical.applyAsInt(slot.id);
				int occurrence = encountered.merge(id, 1, Integer::sum) - 1;
				occurrences.put(slot, occurrence);
			}
		}
		return occurrences;
	}

	private void runePouchDifferences(List<Slot> runePouch, List<Slot> differences)
	{
		// Runes are matched by exact id anywhere in the current pouch, whatever their position; a
		// missing pouch or rune counts as a difference.
		for (Slot slot : this.runePouch)
		{
			if (slot.isEmpty())
			{
				continue;
			}
			Slot current = null;
			if (runePouch != null)
			{
				for (Slot candidate : runePouch)
				{
					if (candidate.id == slot.id)
					{
						current = candidate;
						break;
					}
				}
			}
			if (current == null || slot.stackCompare.differs(slot.quantity, current.quantity))
			{
				differences.add(slot);
			}
		}
	}

	private static void orderedDifferences(List<Slot> setup, List<Slot> actual, IntUnaryOperator canonical, List<Slot> differences)
	{
		for (int position = 0; position < setup.size(); position++)
		{
			Slot wanted = setup.get(position);
			if (wanted.isEmpty())
			{
				continue;
			}
			// A position past the end of the current list compares against EMPTY, with id -1 and
			// quantity 0; empty wanted slots are skipped, so extra items there go unreported.
			Slot current = position < actual.size() ? actual.get(position) : Slot.EMPTY;
			boolean match = wanted.fuzzy
				? canonical.applyAsInt(wanted.id) == canonical.applyAsInt(current.id)
				: wanted.id == current.id;
			if (!match || wanted.stackCompare.differs(wanted.quantity, current.quantity))
			{
				differences.add(wanted);
			}
		}
	}

	private void unorderedDifferences(List<Slot> actual, IntUnaryOperator canonical, List<Slot> differences)
	{
		// Current quantities per exact id, used up as slots claim them.
		Map<Integer, List<Integer>> available = new HashMap<>();
		for (Slot slot : actual)
		{
			if (!slot.isEmpty())
			{
				available.computeIfAbsent(slot.id, id -> new ArrayList<>()).add(slot.quantity);
			}
		}

		// exact ids are matched first, fuzzy ones fall back to their canonical group
		List<Slot> relaxed = new ArrayList<>();
		// Non-fuzzy slots claim exact ids before any fuzzy slot, so a fuzzy slot can't take an
		// item that a non-fuzzy one needs.
		for (boolean fuzzy : new boolean[] {false, true})
		{
			for (Slot wanted : inventory)
			{
				if (wanted.isEmpty() || wanted.fuzzy != fuzzy)
				{
					continue;
				}
				Integer quantity = take(available.get(wanted.id));
				if (quantity == null && fuzzy)
				{
					relaxed.add(wanted);
					continue;
				}
				if (quantity == null || wanted.stackCompare.differs(wanted.quantity, quantity))
				{
					differences.add(wanted);
				}
			}
		}
		for (Slot wanted : relaxed)
		{
			// A relaxed slot takes from the first non-empty id in its canonical group, in HashMap
			// iteration order; if wanted id 5 is gone but a 6 in the same group is left, it takes
			// the 6's quantity.
			Integer quantity = null;
			int group = canonical.applyAsInt(wanted.id);
			for (Map.Entry<Integer, List<Integer>> entry : available.entrySet())
			{
				if (!entry.getValue().isEmpty() && canonical.applyAsInt(entry.getKey()) == group)
				{
					quantity = take(entry.getValue());
					break;
				}
			}
			if (quantity == null || wanted.stackCompare.differs(wanted.quantity, quantity))
			{
				differences.add(wanted);
			}
		}
	}

	private static Integer take(List<Integer> values)
	{
		// Pops from the end: [5, 3] gives 3 and leaves [5], and an absent or used-up id gives
		// null.
		return values == null || values.isEmpty() ? null : values.remove(values.size() - 1);
	}
}
