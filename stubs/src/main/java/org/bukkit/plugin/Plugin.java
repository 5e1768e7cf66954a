/*
 * Paper's Plugin declares more.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** Stand-in for Paper's Plugin. */
public interface Plugin {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
}
