/*
 * Posts a request carrying an empty mutable map and reads back what a subscriber wrote into it: a
 * handled flag, slot records and an optional colour. These become a SetupHighlight of all reported
 * slots, plus the subset flagged missing.
 */
package com.lanrivex;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.PluginMessage;

// Asks Inventory Setups over its PluginMessage bus for the differences between the current setup's carried items
// and what the player carries.
final class CarriedDifferences
{
	private final EventBus eventBus;

	@Inject
	CarriedDifferences(EventBus eventBus)
	{
		this.eventBus = eventBus;
	}

	static final class Result
	{
		final SetupHighlight highlight;
		final List<SetupHighlight.Slot> missing;

		Result(SetupHighlight highlight, List<SetupHighlight.Slot> missing)
		{
			this.highlight = highlight;
			this.missing = missing;
		}
	}

	Result query(Color fallback)
	{
		var message = new HashMap<String, Object>();
		eventBus.post(new PluginMessage("inventory-setups", "get-carried-item-differences", message));
		// The map is read as soon as post returns, so only a reply written during that call
		// counts; without the handled flag the caller gets null.
		if (!Boolean.TRUE.equals(message.get("handled")))
		{
			return null;
		}

		var slots = new ArrayList<SetupHighlight.Slot>();
		var missing = new ArrayList<SetupHighlight.Slot>();
		for (var raw : (List<Map<String, Object>>) message.getOrDefault("slots", Collections.emptyList()))
		{
			// Each record needs numeric id and quantity, or the casts throw; absent fuzzy or
			// missing flags count as false.
			var slot = new SetupHighlight.Slot(
				((Number) raw.get("id")).intValue(),
				((Number) raw.get("quantity")).intValue(),
				Boolean.TRUE.equals(raw.get("fuzzy")),
				SetupHighlight.StackCompare.None);
			slots.add(slot);
			if (Boolean.TRUE.equals(raw.get("missing")))
			{
				missing.add(slot);
			}
		}
		// The colour is read as an ARGB int with its alpha kept; a non-numeric value falls back.
		var color = message.get("color") instanceof Number
			? new Color(((Number) message.get("color")).intValue(), true)
			: fallback;
		return new Result(new SetupHighlight(color, false, Collections.emptyList(), slots), missing);
	}
}
