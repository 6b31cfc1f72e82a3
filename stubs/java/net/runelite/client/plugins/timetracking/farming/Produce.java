/*
 * Stand-in of the host's time-tracking farming data for this project: what grows in a patch. The
 * order of declaration is the order PatchImplementation.forVarbitValue counts each
 * implementation's produce in; weeds belong to every patch and to no implementation.
 */
package net.runelite.client.plugins.timetracking.farming;

/**
 * Lists the produce of herb, flower, allotment, bush, tree, hardwood, cactus and a few other
 * patches, each with a name, its patch kind, minutes per growth stage, stage count and contract
 * value. RuneLite's Produce also covers hops, seaweed, grapes, mushrooms and more, and carries
 * item ids, which this stub leaves out.
 */
public enum Produce
{
	WEEDS("Weeds", null, 5, 4, 0),
	GUAM("Guam", PatchImplementation.HERB, 20, 5, 15),
	MARRENTILL("Marrentill", PatchImplementation.HERB, 20, 5, 16),
	TARROMIN("Tarromin", PatchImplementation.HERB, 20, 5, 17),
	HARRALANDER("Harralander", PatchImplementation.HERB, 20, 5, 18),
	RANARR("Ranarr", PatchImplementation.HERB, 20, 5, 19),
	TOADFLAX("Toadflax", PatchImplementation.HERB, 20, 5, 20),
	IRIT("Irit", PatchImplementation.HERB, 20, 5, 21),
	AVANTOE("Avantoe", PatchImplementation.HERB, 20, 5, 22),
	KWUARM("Kwuarm", PatchImplementation.HERB, 20, 5, 23),
	SNAPDRAGON("Snapdragon", PatchImplementation.HERB, 20, 5, 24),
	CADANTINE("Cadantine", PatchImplementation.HERB, 20, 5, 25),
	LANTADYME("Lantadyme", PatchImplementation.HERB, 20, 5, 26),
	DWARF_WEED("Dwarf weed", PatchImplementation.HERB, 20, 5, 27),
	TORSTOL("Torstol", PatchImplementation.HERB, 20, 5, 28),
	ANYHERB("Any herb", PatchImplementation.HERB, 20, 5, 0),
	MARIGOLD("Marigold", PatchImplementation.FLOWER, 20, 5, 9),
	ROSEMARY("Rosemary", PatchImplementation.FLOWER, 20, 5, 10),
	NASTURTIUM("Nasturtium", PatchImplementation.FLOWER, 20, 5, 11),
	WOAD("Woad", PatchImplementation.FLOWER, 20, 5, 12),
	LIMPWURT("Limpwurt", PatchImplementation.FLOWER, 20, 5, 13),
	WHITE_LILY("White lily", PatchImplementation.FLOWER, 20, 5, 14),
	POTATO("Potato", PatchImplementation.ALLOTMENT, 10, 5, 1),
	ONION("Onion", PatchImplementation.ALLOTMENT, 10, 5, 2),
	CABBAGE("Cabbage", PatchImplementation.ALLOTMENT, 10, 5, 3),
	TOMATO("Tomato", PatchImplementation.ALLOTMENT, 10, 5, 4),
	SWEETCORN("Sweetcorn", PatchImplementation.ALLOTMENT, 10, 7, 5),
	STRAWBERRY("Strawberry", PatchImplementation.ALLOTMENT, 10, 7, 6),
	WATERMELON("Watermelon", PatchImplementation.ALLOTMENT, 10, 9, 7),
	SNAPE_GRASS("Snape grass", PatchImplementation.ALLOTMENT, 10, 8, 8),
	REDBERRIES("Redberry", PatchImplementation.BUSH, 20, 6, 29),
	CADAVABERRIES("Cadavaberry", PatchImplementation.BUSH, 20, 7, 30),
	DWELLBERRIES("Dwellberry", PatchImplementation.BUSH, 20, 8, 31),
	JANGERBERRIES("Jangerberry", PatchImplementation.BUSH, 20, 9, 32),
	WHITEBERRIES("Whiteberry", PatchImplementation.BUSH, 20, 9, 33),
	POISON_IVY("Poison ivy", PatchImplementation.BUSH, 20, 9, 34),
	OAK("Oak", PatchImplementation.TREE, 40, 5, 35),
	WILLOW("Willow", PatchImplementation.TREE, 40, 7, 36),
	MAPLE("Maple", PatchImplementation.TREE, 40, 9, 37),
	YEW("Yew", PatchImplementation.TREE, 40, 11, 38),
	MAGIC("Magic", PatchImplementation.TREE, 40, 13, 39),
	APPLE("Apple", PatchImplementation.FRUIT_TREE, 160, 7, 40),
	BANANA("Banana", PatchImplementation.FRUIT_TREE, 160, 7, 41),
	ORANGE("Orange", PatchImplementation.FRUIT_TREE, 160, 7, 42),
	CURRY("Curry", PatchImplementation.FRUIT_TREE, 160, 7, 43),
	PINEAPPLE("Pineapple", PatchImplementation.FRUIT_TREE, 160, 7, 44),
	PAPAYA("Papaya", PatchImplementation.FRUIT_TREE, 160, 7, 45),
	PALM("Palm", PatchImplementation.FRUIT_TREE, 160, 7, 46),
	DRAGONFRUIT("Dragonfruit", PatchImplementation.FRUIT_TREE, 160, 7, 47),
	TEAK("Teak", PatchImplementation.HARDWOOD_TREE, 640, 8, 0),
	MAHOGANY("Mahogany", PatchImplementation.HARDWOOD_TREE, 640, 9, 0),
	CALQUAT("Calquat", PatchImplementation.CALQUAT, 160, 9, 0),
	CRYSTAL_TREE("Crystal tree", PatchImplementation.CRYSTAL_TREE, 80, 7, 0),
	CACTUS("Cactus", PatchImplementation.CACTUS, 80, 8, 48),
	POTATO_CACTUS("Potato cactus", PatchImplementation.CACTUS, 10, 8, 49),
	CELASTRUS("Celastrus", PatchImplementation.CELASTRUS, 160, 6, 50),
	REDWOOD("Redwood", PatchImplementation.REDWOOD, 640, 11, 51),
	HESPORI("Hespori", PatchImplementation.HESPORI, 640, 4, 0);

	private final String name;
	private final PatchImplementation patchImplementation;
	private final int minutesPerStage;
	private final int stages;
	private final int contractVarbitValue;

	Produce(String name, PatchImplementation patchImplementation, int minutesPerStage, int stages, int contractVarbitValue)
	{
		this.name = name;
		this.patchImplementation = patchImplementation;
		this.minutesPerStage = minutesPerStage;
		this.stages = stages;
		this.contractVarbitValue = contractVarbitValue;
	}

	public String getName()
	{
		return name;
	}

	public PatchImplementation getPatchImplementation()
	{
		return patchImplementation;
	}

	/** Growth stages; the last one (getStages() - 1) is fully grown. */
	public int getStages()
	{
		return stages;
	}

	int getMinutesPerStage()
	{
		return minutesPerStage;
	}

	/** The value of the Farming Guild contract varbit (7963) while this produce is assigned; 0 when it never is. */
	public int getContractVarbitValue()
	{
		return contractVarbitValue;
	}
}
