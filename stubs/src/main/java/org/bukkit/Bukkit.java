package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Paper's Bukkit. */
public final class Bukkit {
    private static Server server;
    private Bukkit() { }
    public static Server getServer() { return server; }
    public static void setServer(Server server) { Bukkit.server = server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    /**
     * Always empty here, unlike Paper, which returns the players who are online.
     */
    public static Collection<?> getOnlinePlayers() { return List.of(); }
    public static boolean getOnlineMode() { return true; }
    public static String getVersion() { return "stand-in"; }
    public static String getName() { return "StandInServer"; }
}
