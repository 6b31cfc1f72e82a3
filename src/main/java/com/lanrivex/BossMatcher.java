/*
 * Maps free text to a boss hiscore entry. At class load it builds a phrase list from every
 * boss-type HiscoreSkill: its normalized name, that name without a leading "the", and the
 * nicknames registered in the static block. match normalizes the input the same way and scans
 * every phrase. It keeps the phrase with the longest spaceless form and, on a tie, the one found
 * earliest in the text.
 */
package com.lanrivex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.runelite.client.hiscore.HiscoreSkill;
import net.runelite.client.hiscore.HiscoreSkillType;

final class BossMatcher
{
	// Phrases shorter than this (without spaces) only match as a whole word.
	private static final int MIN_INSIDE_WORD = 6;

	/**
	 * Keys are enum constant names; a key that names no boss constant is never looked up and so
	 * has no effect.
	 */
	private static final Map<String, String[]> NICKNAMES = new HashMap<>();

	static
	{
		// Extra names per boss, keyed by the HiscoreSkill constant name; normalized before matching.
		nicknames("ABYSSAL_SIRE", "sire");
		nicknames("ALCHEMICAL_HYDRA", "hydra", "alch hydra");
		nicknames("AMOXLIATL", "amox");
		nicknames("ARAXXOR", "araxx", "rax");
		nicknames("BARROWS_CHESTS", "barrows");
		nicknames("BRYOPHYTA", "bryo");
		nicknames("CALVARION", "calv", "calvar ion");
		nicknames("CERBERUS", "cerb");
		nicknames("CHAMBERS_OF_XERIC", "cox", "chambers", "olm", "raids 1");
		nicknames("CHAMBERS_OF_XERIC_CHALLENGE_MODE", "cox cm", "cm cox", "cm", "challenge mode");
		nicknames("CHAOS_ELEMENTAL", "chaos ele");
		nicknames("COMMANDER_ZILYANA", "zilyana", "zily", "sara");
		nicknames("CORPOREAL_BEAST", "corp");
		nicknames("CRAZY_ARCHAEOLOGIST", "crazy arch");
		nicknames("DAGANNOTH_REX", "rex", "dks", "dagannoth kings", "dag kings");
		nicknames("DAGANNOTH_PRIME", "prime");
		nicknames("DAGANNOTH_SUPREME", "supreme");
		nicknames("DERANGED_ARCHAEOLOGIST", "deranged arch");
		nicknames("DOOM_OF_MOKHAIOTL", "doom", "mokhaiotl");
		nicknames("DUKE_SUCELLUS", "duke");
		nicknames("GENERAL_GRAARDOR", "graardor", "bandos");
		nicknames("GIANT_MOLE", "mole");
		nicknames("GROTESQUE_GUARDIANS", "grotesque", "guardians", "ggs", "gargs");
		nicknames("KALPHITE_QUEEN", "kq", "kalphite");
		nicknames("KING_BLACK_DRAGON", "kbd");
		nicknames("KREEARRA", "kree", "arma");
		nicknames("KRIL_TSUTSAROTH", "kril", "zammy");
		nicknames("LUNAR_CHESTS", "moons", "perilous moons", "moons of peril");
		nicknames("NIGHTMARE", "nm");
		nicknames("PHOSANIS_NIGHTMARE", "pnm", "phosani");
		nicknames("PHANTOM_MUSPAH", "muspah");
		nicknames("SARACHNIS", "sarach");
		nicknames("SCURRIUS", "scurri");
		nicknames("SHELLBANE_GRYPHON", "gryphon", "shellbane");
		nicknames("SOL_HEREDIT", "sol", "colosseum", "colo", "fortis");
		nicknames("TEMPOROSS", "tempo");
		nicknames("THE_CORRUPTED_GAUNTLET", "cg", "corrupted", "corrupted gauntlet", "cgauntlet");
		nicknames("THE_HUEYCOATL", "huey");
		nicknames("THE_LEVIATHAN", "levi");
		nicknames("THE_ROYAL_TITANS", "titans", "royal titans");
		nicknames("THE_WHISPERER", "whisp");
		nicknames("THEATRE_OF_BLOOD", "tob", "theatre", "verzik", "raids 2");
		nicknames("THEATRE_OF_BLOOD_HARD_MODE", "tob hm", "hm tob", "hmt");
		nicknames("THERMONUCLEAR_SMOKE_DEVIL", "thermy", "thermo", "smoke devil");
		nicknames("TOMBS_OF_AMASCUT", "toa", "tombs", "wardens", "raids 3");
		nicknames("TOMBS_OF_AMASCUT_EXPERT", "toa expert", "expert toa");
		nicknames("TZKAL_ZUK", "zuk", "inferno");
		nicknames("TZTOK_JAD", "jad", "fight caves", "caves");
		nicknames("VARDORVIS", "vard");
		nicknames("VORKATH", "vork");
		nicknames("WINTERTODT", "todt", "wt");
		nicknames("ZULRAH", "zul", "zully");
	}

	private static void nicknames(String boss, String... names)
	{
		NICKNAMES.put(boss, names);
	}

	/**
	 * Must stay below the static block: static initializers run in source order, so declaring this
	 * first would build the phrases while NICKNAMES is still empty.
	 */
	private static final List<Phrase> PHRASES = phrases();

	private BossMatcher()
	{
	}

	static HiscoreSkill match(String text)
	{
		// Text that normalizes to nothing, such as punctuation alone, gives null.
		var normalized = normalize(text);
		if (normalized.isEmpty())
		{
			return null;
		}
		// The spaces around the text let the whole-word test find a phrase at the very start or
		// end.
		var padded = " " + normalized + " ";
		var squashed = normalized.replace(" ", "");

		HiscoreSkill best = null;
		var bestSquashedLength = 0;
		var bestPosition = Integer.MAX_VALUE;
		for (var phrase : PHRASES)
		{
			// Short phrases only hit as a whole word so they do not match inside other words; longer ones
			// match anywhere in the text with spaces removed. The longest match wins, then the earliest.
			if (phrase.squashed.length() < MIN_INSIDE_WORD && !padded.contains(" " + phrase.phrase + " "))
			{
				continue;
			}
			// Example: "CoX CM run" becomes "cox cm run" and "coxcmrun". "cox" hits as a whole
			// word with length 3, then "cox cm" hits with length 5 and replaces it, so the
			// challenge mode entry wins.
			var position = squashed.indexOf(phrase.squashed);
			if (position < 0)
			{
				continue;
			}
			var length = phrase.squashed.length();
			// The comparisons are strict, so on equal length and position the phrase met first in
			// PHRASES, which follows HiscoreSkill order, is kept.
			if (length > bestSquashedLength || (length == bestSquashedLength && position < bestPosition))
			{
				best = phrase.skill;
				bestSquashedLength = length;
				bestPosition = position;
			}
		}
		return best;
	}

	/**
	 * Lowercases, drops a possessive "'s" and any other straight or curly apostrophe, splits
	 * letters from digits, turns every other run of non-alphanumerics into one space and trims, so
	 * "Vorkath's 2x!" becomes "vorkath 2 x".
	 */
	static String normalize(String text)
	{
		return text.toLowerCase(Locale.ROOT)
			.replaceAll("['’]s\\b", "")
			.replaceAll("['’]", "")
			.replaceAll("(?<=[a-z])(?=[0-9])|(?<=[0-9])(?=[a-z])", " ")
			.replaceAll("[^a-z0-9]+", " ")
			.trim();
	}

	private static List<Phrase> phrases()
	{
		var phrases = new ArrayList<Phrase>();
		for (var skill : HiscoreSkill.values())
		{
			if (skill.getType() != HiscoreSkillType.BOSS)
			{
				continue;
			}
			// Names and nicknames pass through the same normalize as the input, so both sides
			// compare in one form.
			var name = normalize(skill.getName());
			phrases.add(new Phrase(skill, name));
			// The boss also matches without its leading article.
			if (name.startsWith("the "))
			{
				phrases.add(new Phrase(skill, name.substring("the ".length())));
			}
			for (var nickname : NICKNAMES.getOrDefault(skill.name(), new String[0]))
			{
				phrases.add(new Phrase(skill, normalize(nickname)));
			}
		}
		return Collections.unmodifiableList(phrases);
	}

	private static final class Phrase
	{
		private final HiscoreSkill skill;
		private final String phrase;
		private final String squashed;

		private Phrase(HiscoreSkill skill, String phrase)
		{
			this.skill = skill;
			this.phrase = phrase;
			// The spaceless form is worked out once here; match searches for it and ranks by its
			// length.
			this.squashed = phrase.replace(" ", "");
		}
	}
}
