/*
 * Two layout choices, each with a display label that toString returns and a numeric identifier.
 */
package renroro;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum InventorySetupLayoutType {
	PRESET("Preset", 0), ZIGZAG("ZigZag", 1);
	@Getter
	private final String name;
	@Getter
	private final int identifier;

	@Override
	public String toString()
	{
		return name;
	}
}
