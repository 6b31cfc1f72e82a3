/* Stand-in of the path plug-in's variable requirement for this project: a transport is usable only
 * while the game variable it names compares as its check type says with its value. */
package shortestpath;

import lombok.Value;

@Value
public class VarRequirement
{
	public enum CheckType
	{
		SMALLER,
		EQUAL
	}

	int id;
	int value;
	CheckType checkType;

	public static VarRequirement varbit(int id, int value, CheckType checkType)
	{
		return new VarRequirement(id, value, checkType);
	}

	/** This stand-in builds varbit requirements only. */
	public boolean isVarbit()
	{
		return true;
	}

	/** A variable missing from the values counts as 0. */
	boolean met(java.util.Map<Integer, Integer> values)
	{
		int actual = values.getOrDefault(id, 0);
		return checkType == CheckType.SMALLER ? actual < value : actual == value;
	}
}
