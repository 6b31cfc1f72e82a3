/* Stand-in of the host's config API for this project: marks an interface that ConfigManager.getConfig serves. */
package net.runelite.client.config;

public interface Config
{
}
