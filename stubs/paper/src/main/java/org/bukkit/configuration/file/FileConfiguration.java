// Stand-in for Bukkit's FileConfiguration (Paper's API is not served here): only the members RalneVex and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    Map<?, ?> values = new LinkedHashMap<>();
    private final Map<Object, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public String getString(String path) {
        return string(valueOrDefault(path), null);
    }

    public String getString(String path, String def) {
        return string(get(values, path), def);
    }

    public int getInt(String path, int def) {
        return get(values, path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path) {
        return valueOrDefault(path) instanceof Boolean value && value;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(values, path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (valueOrDefault(path) instanceof List<?> list) {
            // Every non-null item becomes a string here, maps included, whereas Bukkit keeps only
            // strings and primitive wrappers.
            list.stream().filter(item -> item != null).forEach(item -> result.add(item.toString()));
        }
        return result;
    }

    /** True when the path has a value in this file itself, defaults not counted. */
    public boolean isSet(String path) {
        return get(values, path) != null;
    }

    @SuppressWarnings("unchecked")
    public void addDefault(String path, Object value) {
        Map<Object, Object> map = defaults;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = map.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<>();
                map.put(keys[i], next);
            }
            map = (Map<Object, Object>) next;
        }
        map.put(keys[keys.length - 1], value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void save(File file) throws IOException {
        Map<?, ?> data = options.copyDefaults ? merge(values, defaults) : values;
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            options.header.lines().forEach(line -> text.append(("# " + line).stripTrailing()).append('\n'));
        }
        if (!data.isEmpty()) {
            DumperOptions dumper = new DumperOptions();
            dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            text.append(new Yaml(dumper).dump(data));
        }
        Path target = file.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        Files.writeString(target, text, StandardCharsets.UTF_8);
    }

    private Object valueOrDefault(String path) {
        Object value = get(values, path);
        return value != null ? value : get(defaults, path);
    }

    private static Object get(Map<?, ?> root, String path) {
        Object current = root;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(key);
        }
        return current;
    }

    private static String string(Object value, String def) {
        // A list or map gives the default here, whereas Bukkit's getString returns the value's
        // toString.
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    private static Map<Object, Object> merge(Map<?, ?> values, Map<?, ?> defaults) {
        Map<Object, Object> result = new LinkedHashMap<>(values);
        defaults.forEach((key, def) -> {
            Object value = result.get(key);
            if (value == null) {
                result.put(key, def);
            } else if (value instanceof Map<?, ?> valueMap && def instanceof Map<?, ?> defMap) {
                result.put(key, merge(valueMap, defMap));
            }
        });
        return result;
    }
}
