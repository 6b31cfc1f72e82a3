/* Stand-in of the host's game data for this project: skill icons as blank placeholders. */
package net.runelite.client.game;

import java.awt.image.BufferedImage;
import javax.inject.Singleton;
import net.runelite.api.Skill;

@Singleton
public class SkillIconManager
{
	private static final int SIZE = 25;

	public BufferedImage getSkillImage(Skill skill)
	{
		return new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
	}
}
