// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML configuration with dotted paths; values missing here are read from the defaults (the jar's file). */
public abstract class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();
    private Map<String, Object> defaults = new LinkedHashMap<>();

    public boolean getBoolean(String path, boolean def) {
        // A path missing from the file is read from the defaults even when a def is passed;
        // Bukkit's getters return that def instead.
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public String getString(String path, String def) {
        // A number or boolean at the path gives def here, where Bukkit returns its toString().
        return get(path) instanceof String s ? s : def;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> map = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.compute(keys[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        }
        map.put(keys[keys.length - 1], value);
    }

    public void load(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            root = read(in);
        }
    }

    public void setDefaults(InputStream in) {
        defaults = in == null ? new LinkedHashMap<>() : read(in);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }

    private Object get(String path) {
        Object value = find(root, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Object node, String path) {
        for (String key : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(InputStream in) {
        Object data = new Yaml().load(in);
        return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
    }
}
