/* Stand-in of the host's API for this project: posted once per game tick. */
package net.runelite.api.events;

public final class GameTick
{
}
