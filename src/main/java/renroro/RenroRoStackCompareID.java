/*
 * How a setup entry's quantity is compared with the carried stack. The constant names are the
 * ones stored in the setup JSON under "sc".
 */
package renroro;

public enum RenroRoStackCompareID
{
	None,
	Standard,
	Greater_Than,
	Less_Than
}
