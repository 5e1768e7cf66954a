/*
 * Declares just two scheduling methods, far fewer than Paper's real BukkitScheduler offers.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's BukkitScheduler. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
