/* Stand-in of the host's API for this project: the game client, backed by the world file at run time. */
package net.runelite.api;

import java.util.Map;
import java.util.Set;

import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;

public interface Client
{
	GameState getGameState();

	Player getLocalPlayer();

	/** The kinds of the current world; none for a plain world. */
	Set<WorldType> getWorldType();

	int getTickCount();

	int getGameCycle();

	boolean isInInstancedRegion();

	int getRealSkillLevel(Skill skill);

	int getBoostedSkillLevel(Skill skill);

	long getOverallExperience();

	/** The state the world file gives the quest; read by Quest.getState. */
	QuestState getQuestState(Quest quest);

	int getVarbitValue(int varbit);

	int getVarpValue(int varp);

	VarbitComposition getVarbit(int id);

	ItemContainer getItemContainer(int id);

	ItemContainer getItemContainer(InventoryID inventory);

	ItemComposition getItemDefinition(int id);

	ObjectComposition getObjectDefinition(int id);

	EnumComposition getEnum(int id);

	Widget getWidget(int packedId);

	Widget getWidget(int groupId, int childId);

	Widget getWidget(WidgetInfo info);

	Iterable<WidgetNode> getComponentTable();

	WorldView getTopLevelWorldView();

	Map<Integer, SpritePixels> getSpriteOverrides();

	IndexDataBase getIndexSprites();

	SpritePixels[] getSprites(IndexDataBase source, int archiveId, int fileId);
}
