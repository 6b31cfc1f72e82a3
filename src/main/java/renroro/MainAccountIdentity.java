/*
 * Maps either recognised spelling of the main account to the one stored name, ignoring case, and
 * passes other names through unchanged. Two null names never count as the same account.
 */
package renroro;

/** Treats the main account's two known names as the same account. */
public final class MainAccountIdentity
{
	public static final String STORAGE_NAME = "Fernwood";

	private MainAccountIdentity()
	{
	}

	public static boolean matches(String account)
	{
		return STORAGE_NAME.equalsIgnoreCase(account) || "Fern".equalsIgnoreCase(account);
	}

	static String storageName(String account)
	{
		return matches(account) ? STORAGE_NAME : account;
	}

	public static boolean sameAccount(String first, String second)
	{
		return first != null && second != null
			&& storageName(first).equalsIgnoreCase(storageName(second));
	}
}
