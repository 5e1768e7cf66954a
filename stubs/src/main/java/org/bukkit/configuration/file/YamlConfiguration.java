package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Paper's YamlConfiguration. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    /** A missing file gives an empty configuration, and so does an unreadable one, logged, as in Paper. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) try (Reader reader = Files.newBufferedReader(file.toPath())) {
            // Comments in the file are lost on load, so a save writes none back, while Paper keeps
            // them.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) config.values.putAll((Map<String, Object>) map);
        } catch (Exception exception) { Logger.getLogger("StandInServer").severe("Cannot load " + file + ": " + exception); }
        return config;
    }
    public YamlConfigurationOptions options() { return options; }
    /** With copyDefaults the top-level defaults are written too, under the values that are set. */
    @Override
    public String saveToString() {
        Map<String, Object> output = new LinkedHashMap<>(options.copyDefaults ? defaults : Map.of());
        output.putAll(values);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return (options.header == null ? "" : options.header.replaceAll("(?m)^", "# ") + "\n") + new Yaml(dumper).dump(output);
    }
}
