/*
 * An immutable snapshot of item counts in bank, vault, inventory and leprechaun storage, plus a
 * stored bucket's type and charges. The availability methods stack up: accessible adds bank and
 * carried, available adds vault, and farmingAvailable adds leprechaun.
 */
package brivevio;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;

import net.runelite.api.Item;
import net.runelite.api.ItemComposition;

final class NativeStock {
	final String profile;
	final Map<Integer, Integer> bank, vault, carried, leprechaun;
	final boolean bankKnown, vaultKnown;
	final int storedBucketType, storedBucketCharges;

	NativeStock(String profile, Map<Integer, Integer> bank, Map<Integer, Integer> vault,
			Map<Integer, Integer> carried, boolean bankKnown, boolean vaultKnown) {
		this(profile, bank, vault, carried, bankKnown, vaultKnown, Map.of());
	}

	NativeStock(String profile, Map<Integer, Integer> bank, Map<Integer, Integer> vault,
			Map<Integer, Integer> carried, boolean bankKnown, boolean vaultKnown,
			Map<Integer, Integer> leprechaun) {
		this(profile, bank, vault, carried, bankKnown, vaultKnown, leprechaun, 0, 0);
	}

	/**
	 * Every map is copied with Map.copyOf, so later changes to the arguments do not affect this
	 * stock.
	 */
	NativeStock(String profile, Map<Integer, Integer> bank, Map<Integer, Integer> vault,
			Map<Integer, Integer> carried, boolean bankKnown, boolean vaultKnown,
			Map<Integer, Integer> leprechaun, int storedBucketType, int storedBucketCharges) {
		this.storedBucketType = storedBucketType;
		this.storedBucketCharges = storedBucketCharges;
		this.leprechaun = Map.copyOf(leprechaun);
		this.profile = Objects.requireNonNull(profile);
		this.bank = Map.copyOf(bank);
		this.vault = Map.copyOf(vault);
		this.carried = Map.copyOf(carried);
		this.bankKnown = bankKnown;
		this.vaultKnown = vaultKnown;
	}

	/**
	 * Requires a positive leprechaun count for item 22997, a stored type of 3 or 4, and at least
	 * the requested charges.
	 */
	boolean storedBucketUsable(int requiredCharges) {
		return leprechaun.getOrDefault(22997, 0) > 0 && storedBucketType >= 3 && storedBucketType <= 4
				&& storedBucketCharges >= requiredCharges;
	}

	int farmingAvailable(int id) {
		// Math.addExact throws ArithmeticException instead of wrapping if the sum overflows an
		// int.
		return Math.addExact(available(id), leprechaun.getOrDefault(id, 0));
	}

	int available(int id) {
		return Math.addExact(accessible(id), vault.getOrDefault(id, 0));
	}

	int accessible(int id) {
		return Math.addExact(bank.getOrDefault(id, 0), carried.getOrDefault(id, 0));
	}

	/**
	 * Turns an item container into id-to-quantity totals; a null array gives an empty map.
	 */
	static Map<Integer, Integer> filter(Item[] items, IntFunction<ItemComposition> composition) {
		Map<Integer, Integer> out = new HashMap<>();
		if (items == null)
			return out;
		for (Item item : items) {
			// Empty slots, non-positive ids or quantities, placeholders and noted items are
			// skipped, and repeated ids are summed.
			if (item == null || item.getId() <= 0 || item.getQuantity() <= 0)
				continue;
			ItemComposition definition = composition.apply(item.getId());
			if (definition != null && definition.getPlaceholderTemplateId() == -1 && definition.getNote() == -1)
				out.merge(item.getId(), item.getQuantity(), Math::addExact);
		}
		return out;
	}
}
