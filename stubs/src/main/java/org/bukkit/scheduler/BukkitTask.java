package org.bukkit.scheduler;

/** Stand-in for Paper's BukkitTask. */
public interface BukkitTask { }
