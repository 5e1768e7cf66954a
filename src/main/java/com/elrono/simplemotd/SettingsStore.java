/*
 * Keeps the settings as one MotdSettings snapshot in a volatile field: get() hands it out without
 * a lock, and update() writes config.yml under the object lock before swapping the snapshot in.
 * Profiles move between YAML maps and records through Gson's JSON tree in both directions.
 */
package com.elrono.simplemotd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/** Holds the MOTD settings in config.yml; the server thread and the editor's threads use it at once. */
public final class SettingsStore {
    private static final Gson GSON = new Gson();
    private static final Type PROFILES = new TypeToken<List<MotdProfile>>() { }.getType();
    private final File configFile;
    private final FileConfiguration config;
    private volatile MotdSettings current;

    public SettingsStore(File configFile, FileConfiguration config) {
        // Without motds, getList gives null, Gson's tree gives JsonNull and fromJson gives null,
        // which MotdSettings turns into an empty list.
        this.configFile = configFile; this.config = config;
        // The YAML profile maps go through Gson's tree into the records, as the editor's JSON does.
        current = new MotdSettings(config.getBoolean("rotation", false), config.getInt("active", 0),
                GSON.fromJson(GSON.toJsonTree(config.getList("motds")), PROFILES), config.getString("icon", ""));
    }

    public MotdSettings get() { return current; }

    /**
     * Read from the live config on each call, defaulting to 10; update never writes this key.
     */
    public int intervalSeconds() { return config.getInt("interval", 10); }

    /** Writes the settings into config.yml and only then makes them current; a failed save keeps the earlier ones. */
    public synchronized void update(MotdSettings settings) throws IOException {
        config.set("rotation", settings.rotation());
        config.set("active", settings.active());
        config.set("icon", settings.icon());
        // Profiles hold only strings, booleans and lists, so Gson's plain maps and lists keep their YAML types.
        config.set("motds", GSON.fromJson(GSON.toJsonTree(settings.motds()), List.class));
        config.save(configFile);
        current = settings;
    }
}
