package org.bukkit.util;

/** Stand-in for Paper's CachedServerIcon. */
public interface CachedServerIcon {
    /** The icon as a data URL. */
    String getData();
}
