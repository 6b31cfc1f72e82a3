/*
 * Turns an activity label into a boss icon that fits a box. The text goes through BossMatcher to a
 * boss hiscore entry, and that entry's sprite is fetched from the SpriteManager, shrunk once and
 * cached. Both the text-to-boss lookup and the finished icon are memoised, so a repeat call does
 * no matching or scaling.
 */
package com.lanrivex;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.game.SpriteManager;
import net.runelite.client.hiscore.HiscoreSkill;

@Singleton
class BossIcons
{
	private final SpriteManager spriteManager;

	private final Map<String, Optional<HiscoreSkill>> bosses = new HashMap<>();
	private final Map<Integer, BufferedImage> icons = new HashMap<>();

	@Inject
	BossIcons(SpriteManager spriteManager)
	{
		this.spriteManager = spriteManager;
	}

	BufferedImage get(String activity, int width, int height)
	{
		// Wrapping the match in Optional lets computeIfAbsent store a no-match result too, so text
		// that matches no boss is not matched again on each call.
		var boss = bosses.computeIfAbsent(activity, key -> Optional.ofNullable(BossMatcher.match(key)))
			.orElse(null);
		if (boss == null)
		{
			return null;
		}
		var icon = icons.get(boss.getSpriteId());
		if (icon != null)
		{
			return icon;
		}
		// A null sprite is not cached, so the sprite is requested again on the next call.
		var sprite = spriteManager.getSprite(boss.getSpriteId(), 0);
		if (sprite == null)
		{
			return null;
		}
		icon = fit(sprite, width, height);
		icons.put(boss.getSpriteId(), icon);
		return icon;
	}

	static BufferedImage fit(BufferedImage sprite, int width, int height)
	{
		// The scale is the tighter of the two ratios, capped at 1 so sprites are only ever shrunk:
		// a 50x40 sprite fitted into 25x25 gives min(0.5, 0.625) = 0.5, which yields a 25x20
		// image.
		var scale = Math.min(1d, Math.min((double) width / sprite.getWidth(), (double) height / sprite.getHeight()));
		if (scale == 1)
		{
			return sprite;
		}
		var w = Math.max(1, (int) Math.round(sprite.getWidth() * scale));
		var h = Math.max(1, (int) Math.round(sprite.getHeight() * scale));
		var image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		var graphics = image.createGraphics();
		graphics.drawImage(sprite.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING), 0, 0, null);
		graphics.dispose();
		return image;
	}
}
