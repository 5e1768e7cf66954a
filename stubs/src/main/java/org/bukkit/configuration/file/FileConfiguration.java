package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Paper's FileConfiguration: sections by dotted paths; unset values fall back to the defaults. */
public abstract class FileConfiguration {
    final Map<String, Object> values = new LinkedHashMap<>(), defaults = new LinkedHashMap<>();
    public Object get(String path) { Object value = find(values, path); return value != null ? value : find(defaults, path); }
    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return find(values, path) != null; }
    /**
     * Setting null stores a null entry that saveToString writes out, while Paper removes the key.
     */
    public void set(String path, Object value) { put(values, path, value); }
    public void addDefault(String path, Object value) { put(defaults, path, value); }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object value = get(path); return value != null ? value.toString() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number value ? value.intValue() : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> value ? value : null; }
    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString());
    }
    public abstract String saveToString();
    private static Object find(Map<?, ?> section, String path) {
        Object value = section;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value;
    }
    /** Sections missing on the way are made, and a plain value on the way becomes a section. */
    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> section, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int index = 0; index < keys.length - 1; index++) section = (Map<String, Object>) section.compute(keys[index], (key, child) -> child instanceof Map ? child : new LinkedHashMap<>());
        section.put(keys[keys.length - 1], value);
    }
}
