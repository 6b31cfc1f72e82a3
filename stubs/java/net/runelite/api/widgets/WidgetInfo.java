/* Stand-in of the host's API for this project: named widgets, by packed id (group << 16 | child). */
package net.runelite.api.widgets;

public enum WidgetInfo
{
	LOGIN_CLICK_TO_PLAY_SCREEN(378, 0);

	private final int groupId;
	private final int childId;

	WidgetInfo(int groupId, int childId)
	{
		this.groupId = groupId;
		this.childId = childId;
	}

	public int getId()
	{
		return groupId << 16 | childId;
	}
}
