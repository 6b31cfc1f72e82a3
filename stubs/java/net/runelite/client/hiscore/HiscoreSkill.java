/* Stand-in of the host's hiscores for this project: hiscore entries with their names and icon sprites. */
package net.runelite.client.hiscore;

public enum HiscoreSkill
{
	/**
	 * OVERALL is the only skill listed, and the types used are just SKILL and BOSS. RuneLite's
	 * HiscoreSkill also lists each skill, the activities and the clue scrolls.
	 */
	OVERALL("Overall", HiscoreSkillType.SKILL),
	ABYSSAL_SIRE("Abyssal Sire", HiscoreSkillType.BOSS),
	ALCHEMICAL_HYDRA("Alchemical Hydra", HiscoreSkillType.BOSS),
	AMOXLIATL("Amoxliatl", HiscoreSkillType.BOSS),
	ARAXXOR("Araxxor", HiscoreSkillType.BOSS),
	ARTIO("Artio", HiscoreSkillType.BOSS),
	BARROWS_CHESTS("Barrows Chests", HiscoreSkillType.BOSS),
	BRYOPHYTA("Bryophyta", HiscoreSkillType.BOSS),
	CALLISTO("Callisto", HiscoreSkillType.BOSS),
	CALVARION("Calvar'ion", HiscoreSkillType.BOSS),
	CERBERUS("Cerberus", HiscoreSkillType.BOSS),
	CHAMBERS_OF_XERIC("Chambers of Xeric", HiscoreSkillType.BOSS),
	CHAMBERS_OF_XERIC_CHALLENGE_MODE("Chambers of Xeric: Challenge Mode", HiscoreSkillType.BOSS),
	CHAOS_ELEMENTAL("Chaos Elemental", HiscoreSkillType.BOSS),
	CHAOS_FANATIC("Chaos Fanatic", HiscoreSkillType.BOSS),
	COMMANDER_ZILYANA("Commander Zilyana", HiscoreSkillType.BOSS),
	CORPOREAL_BEAST("Corporeal Beast", HiscoreSkillType.BOSS),
	CRAZY_ARCHAEOLOGIST("Crazy Archaeologist", HiscoreSkillType.BOSS),
	DAGANNOTH_PRIME("Dagannoth Prime", HiscoreSkillType.BOSS),
	DAGANNOTH_REX("Dagannoth Rex", HiscoreSkillType.BOSS),
	DAGANNOTH_SUPREME("Dagannoth Supreme", HiscoreSkillType.BOSS),
	DERANGED_ARCHAEOLOGIST("Deranged Archaeologist", HiscoreSkillType.BOSS),
	DOOM_OF_MOKHAIOTL("Doom of Mokhaiotl", HiscoreSkillType.BOSS),
	DUKE_SUCELLUS("Duke Sucellus", HiscoreSkillType.BOSS),
	GENERAL_GRAARDOR("General Graardor", HiscoreSkillType.BOSS),
	GIANT_MOLE("Giant Mole", HiscoreSkillType.BOSS),
	GROTESQUE_GUARDIANS("Grotesque Guardians", HiscoreSkillType.BOSS),
	HESPORI("Hespori", HiscoreSkillType.BOSS),
	KALPHITE_QUEEN("Kalphite Queen", HiscoreSkillType.BOSS),
	KING_BLACK_DRAGON("King Black Dragon", HiscoreSkillType.BOSS),
	KRAKEN("Kraken", HiscoreSkillType.BOSS),
	KREEARRA("Kree'Arra", HiscoreSkillType.BOSS),
	KRIL_TSUTSAROTH("K'ril Tsutsaroth", HiscoreSkillType.BOSS),
	LUNAR_CHESTS("Lunar Chests", HiscoreSkillType.BOSS),
	MIMIC("Mimic", HiscoreSkillType.BOSS),
	NEX("Nex", HiscoreSkillType.BOSS),
	NIGHTMARE("Nightmare", HiscoreSkillType.BOSS),
	PHOSANIS_NIGHTMARE("Phosani's Nightmare", HiscoreSkillType.BOSS),
	OBOR("Obor", HiscoreSkillType.BOSS),
	PHANTOM_MUSPAH("Phantom Muspah", HiscoreSkillType.BOSS),
	SARACHNIS("Sarachnis", HiscoreSkillType.BOSS),
	SCORPIA("Scorpia", HiscoreSkillType.BOSS),
	SCURRIUS("Scurrius", HiscoreSkillType.BOSS),
	SHELLBANE_GRYPHON("Shellbane Gryphon", HiscoreSkillType.BOSS),
	SKOTIZO("Skotizo", HiscoreSkillType.BOSS),
	SOL_HEREDIT("Sol Heredit", HiscoreSkillType.BOSS),
	SPINDEL("Spindel", HiscoreSkillType.BOSS),
	TEMPOROSS("Tempoross", HiscoreSkillType.BOSS),
	THE_GAUNTLET("The Gauntlet", HiscoreSkillType.BOSS),
	THE_CORRUPTED_GAUNTLET("The Corrupted Gauntlet", HiscoreSkillType.BOSS),
	THE_HUEYCOATL("The Hueycoatl", HiscoreSkillType.BOSS),
	THE_LEVIATHAN("The Leviathan", HiscoreSkillType.BOSS),
	THE_ROYAL_TITANS("The Royal Titans", HiscoreSkillType.BOSS),
	THE_WHISPERER("The Whisperer", HiscoreSkillType.BOSS),
	THEATRE_OF_BLOOD("Theatre of Blood", HiscoreSkillType.BOSS),
	THEATRE_OF_BLOOD_HARD_MODE("Theatre of Blood: Hard Mode", HiscoreSkillType.BOSS),
	THERMONUCLEAR_SMOKE_DEVIL("Thermonuclear Smoke Devil", HiscoreSkillType.BOSS),
	TOMBS_OF_AMASCUT("Tombs of Amascut", HiscoreSkillType.BOSS),
	TOMBS_OF_AMASCUT_EXPERT("Tombs of Amascut: Expert Mode", HiscoreSkillType.BOSS),
	TZKAL_ZUK("TzKal-Zuk", HiscoreSkillType.BOSS),
	TZTOK_JAD("TzTok-Jad", HiscoreSkillType.BOSS),
	VARDORVIS("Vardorvis", HiscoreSkillType.BOSS),
	VENENATIS("Venenatis", HiscoreSkillType.BOSS),
	VETION("Vet'ion", HiscoreSkillType.BOSS),
	VORKATH("Vorkath", HiscoreSkillType.BOSS),
	WINTERTODT("Wintertodt", HiscoreSkillType.BOSS),
	ZALCANO("Zalcano", HiscoreSkillType.BOSS),
	ZULRAH("Zulrah", HiscoreSkillType.BOSS);

	// Stand-in sprite numbering: one distinct icon sprite per entry
	private static final int FIRST_SPRITE = 5000;

	private final String name;
	private final HiscoreSkillType type;

	HiscoreSkill(String name, HiscoreSkillType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public HiscoreSkillType getType()
	{
		return type;
	}

	public int getSpriteId()
	{
		// The result is 5000 plus the entry's position, so ABYSSAL_SIRE gives 5001, and inserting
		// or reordering entries shifts every later id. RuneLite's entries carry the game's own
		// sprite ids.
		return FIRST_SPRITE + ordinal();
	}
}
