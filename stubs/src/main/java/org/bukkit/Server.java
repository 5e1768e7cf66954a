/*
 * Only three of Paper's Server methods.
 */
package org.bukkit;

import java.io.File;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;

/** Stand-in for Paper's Server. */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    CachedServerIcon loadServerIcon(File file) throws IllegalArgumentException, Exception;
}
