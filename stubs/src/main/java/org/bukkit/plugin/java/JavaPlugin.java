package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Paper's JavaPlugin; the stand-in server calls init. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.loader = loader;
        configFile = new File(dataFolder, "config.yml");
        logger = Logger.getLogger(description.getName());
    }
    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
    public void onEnable() { }
    public void onDisable() { }
    public FileConfiguration getConfig() {
        // Loads only the file; Paper's JavaPlugin also sets the jar's config.yml as defaults, so
        // there unset keys read the jar's values.
        if (config == null) config = YamlConfiguration.loadConfiguration(configFile);
        return config;
    }
    public void saveConfig() {
        try { getConfig().save(configFile); } catch (IOException exception) { getLogger().severe("Could not save " + configFile + ": " + exception); }
    }
    /** Writes the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream input = getResource("config.yml")) { Files.createDirectories(dataFolder.toPath()); Files.copy(input, configFile.toPath()); }
        catch (IOException exception) { getLogger().severe("Could not save " + configFile + ": " + exception); }
    }
    /** A file of the plugin's own jar, or null. */
    public InputStream getResource(String filename) {
        URL url = loader.findResource(filename);
        try { return url == null ? null : url.openStream(); } catch (IOException exception) { return null; }
    }
    public Server getServer() { return server; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
}
