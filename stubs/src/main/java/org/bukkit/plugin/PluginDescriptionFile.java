package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Paper's PluginDescriptionFile. */
public final class PluginDescriptionFile {
    private final Map<?, ?> values;
    /**
     * Missing keys read as the text "null", while Paper rejects such a plugin.yml.
     */
    public PluginDescriptionFile(InputStream stream) { values = new Yaml().load(stream); }
    public String getName() { return String.valueOf(values.get("name")); }
    public String getMain() { return String.valueOf(values.get("main")); }
    public String getVersion() { return String.valueOf(values.get("version")); }
}
