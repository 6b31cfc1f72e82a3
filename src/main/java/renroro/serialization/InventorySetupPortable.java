/*
 * A setup in its stored form together with its bank tag layout (item ids by bank position, -1 for
 * an empty position), as carried by a local sync request.
 */
package renroro.serialization;

import renroro.InventorySetup;

public class InventorySetupPortable
{
	private final InventorySetupSerializable setup;
	private final int[] layout;

	public InventorySetupPortable(InventorySetupSerializable setup, int[] layout)
	{
		this.setup = setup;
		this.layout = layout;
	}

	public InventorySetupSerializable getSetup()
	{
		return setup;
	}

	public int[] getLayout()
	{
		return layout;
	}

	/**
	 * A new setup built from the stored form on every call.
	 */
	public InventorySetup getSerializedSetup()
	{
		return InventorySetupSerializable.convertToInventorySetup(setup);
	}
}
