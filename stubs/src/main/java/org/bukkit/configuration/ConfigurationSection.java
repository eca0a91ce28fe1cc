// Stand-in of the server API's ConfigurationSection and YAML configuration, for building and running
// WBSVoteRewards here; SnakeYAML reads the files.
package org.bukkit.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

public class ConfigurationSection {
    private final Map<?, ?> root;

    public ConfigurationSection(Map<?, ?> root) { this.root = root; }

    /** Reads YAML and closes the stream; no stream, or a document that is not a map, is empty. */
    public static ConfigurationSection load(InputStream source) {
        if (source == null) return new ConfigurationSection(Map.of());
        try (source) {
            return new ConfigurationSection(new Yaml().load(source) instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Reads a YAML file; a missing file is empty. */
    public static ConfigurationSection load(Path file) {
        try {
            return load(Files.exists(file) ? Files.newInputStream(file) : null);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** A dotted path walks down nested maps. */
    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value;
    }

    public boolean isList(String path) { return get(path) instanceof List; }
    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number number ? number.intValue() : fallback; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null ? fallback : value.toString();
    }

    /** Strings, numbers and booleans of the list, as strings; other elements are left out. */
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list.stream().filter(value -> value instanceof String || value instanceof Number
                || value instanceof Boolean).map(String::valueOf).collect(Collectors.toList());
    }
}
