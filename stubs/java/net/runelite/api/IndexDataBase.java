/* Stand-in of the host's API for this project: a cache index, here the sprite index that Client.getSprites reads. */
package net.runelite.api;

public interface IndexDataBase
{
}
