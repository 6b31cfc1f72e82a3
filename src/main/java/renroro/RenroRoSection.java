/*
 * A named group of setups, holding the setups by name. All sections are stored together as the
 * JSON array renroro.sections.
 */
package renroro;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RenroRoSection
{
	private String name;
	private List<String> setups;
}
