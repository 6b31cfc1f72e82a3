/* Stand-in of the host's API for this project: posted when a varp or varbit changes; an id that does not apply is -1. */
package net.runelite.api.events;

public final class VarbitChanged
{
	private final int varpId;
	private final int varbitId;
	private final int value;

	public VarbitChanged(int varpId, int varbitId, int value)
	{
		this.varpId = varpId;
		this.varbitId = varbitId;
		this.value = value;
	}

	public int getVarpId()
	{
		return varpId;
	}

	public int getVarbitId()
	{
		return varbitId;
	}

	public int getValue()
	{
		return value;
	}
}
