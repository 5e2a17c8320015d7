// Stand-in for Bukkit's PluginDescriptionFile (Paper's API is not served here): plugin.yml as RalneVex and the stand-in server read it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (!(loaded instanceof Map<?, ?> yaml) || yaml.get("name") == null || yaml.get("main") == null) {
            // Bukkit requires a version as well and reports a bad plugin.yml with a checked
            // InvalidDescriptionException; here only name and main are required, a missing version
            // becomes an empty string, and the error is unchecked.
            throw new IllegalArgumentException("plugin.yml needs at least a name and a main class");
        }
        name = yaml.get("name").toString();
        main = yaml.get("main").toString();
        version = Objects.toString(yaml.get("version"), "");
        if (yaml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((command, props) -> commands.put(command.toString(), props instanceof Map<?, ?> p ? p : Map.of()));
        }
        if (yaml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((node, props) -> permissionDefaults.put(node.toString().toLowerCase(Locale.ROOT),
                    props instanceof Map<?, ?> p ? normalizeDefault(p.get("default")) : "op"));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name -> its properties (aliases, usage, description) as written in plugin.yml. */
    public Map<String, Map<?, ?>> getCommands() {
        return commands;
    }

    /** Lower-case permission node -> "true", "false", "op" or "not op". */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }

    /**
     * Only "true", "false" and "not op" are recognised here, and any other text becomes "op";
     * Bukkit also reads spellings such as "notop" or "!op" as not-op.
     */
    private static String normalizeDefault(Object value) {
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT)) {
            case "true" -> "true";
            case "false" -> "false";
            case "not op" -> "not op";
            default -> "op";
        };
    }
}
