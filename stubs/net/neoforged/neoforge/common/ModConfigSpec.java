// Stand-in for NeoForge's ModConfigSpec: values in a TOML file (Night Config), read live and saved on demand.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    /** Reads file, puts back the default of each missing or invalid value, and writes it with its comments. */
    public void load(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        config = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().sync().build();
        if (Files.exists(file)) config.load();
        for (ConfigValue<?> value : values) {
            if (!value.valid.test(config.get(value.path))) config.set(value.path, value.defaultValue);
        }
        comments.forEach(config::setComment);
        save();
    }

    public void save() {
        config.save();
    }

    public static class Builder {

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            attachComment(section);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue, Boolean.class::isInstance);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(), name, defaultValue, defaultValue.getClass()::isInstance);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            // Load resets an out-of-range value to its default, where NeoForge clamps it to the
            // nearest bound.
            return add(new IntValue(), name, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values, comments);
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, Predicate<Object> valid) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            attachComment(path);
            value.path = path;
            value.defaultValue = defaultValue;
            value.valid = valid;
            values.add(value);
            return value;
        }

        private void attachComment(List<String> path) {
            if (comment != null) comments.put(List.copyOf(path), comment);
            comment = null;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {

        ModConfigSpec spec;
        List<String> path;
        T defaultValue;
        Predicate<Object> valid;

        @Override
        public T get() {
            // Reads the loaded config on each call with no cache; before load this throws a
            // NullPointerException, where NeoForge throws IllegalStateException.
            return spec.config.get(path);
        }

        public void set(T value) {
            spec.config.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }
}
