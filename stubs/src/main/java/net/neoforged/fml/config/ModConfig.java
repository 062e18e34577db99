// Stand-in for NeoForge's ModConfig: one registered config spec and its TOML file, read with night-config.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private static final Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    /** E.g. "tycoonexchange-common.toml". */
    public String getFileName() {
        return container.getModId() + "-" + type.extension() + ".toml";
    }

    /**
     * Reads configDir/getFileName() into the spec's values. A missing file is written with the
     * defaults; a value that is missing or invalid takes its default and the file is rewritten.
     * A file that does not parse is left alone and every value takes its default.
     */
    public void load(Path configDir) {
        Path file = configDir.resolve(getFileName());
        CommentedConfig read = null;
        boolean rewrite = true;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(reader);
            } catch (IOException | ParsingException e) {
                LOGGER.warn("Config file {} could not be read, using the defaults: {}", file, e.getMessage());
                rewrite = false;
            }
        }
        boolean corrected = false;
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
            Object raw = read == null ? null : get(read, value.getPath());
            if (!take(value, raw)) {
                corrected = true;
                if (read != null) {
                    LOGGER.warn("Config {}: {} {}, using the default {}", getFileName(), value.getPathString(),
                            raw == null ? "is missing" : "= " + raw + " is invalid", value.getDefault());
                }
            }
        }
        if (rewrite && (read == null || corrected)) {
            write(file);
        }
    }

    /** Sets the value from the raw file value; false (and the default) when it is missing or invalid. */
    private static <T> boolean take(ModConfigSpec.ConfigValue<T> value, Object raw) {
        T parsed = value.parse(raw);
        value.set(parsed != null ? parsed : value.getDefault());
        return parsed != null;
    }

    /** The value at the path, or null when it or a table on the way is missing. */
    private static Object get(CommentedConfig config, List<String> path) {
        Object node = config;
        for (String key : path) {
            if (!(node instanceof CommentedConfig c)) {
                return null;
            }
            node = c.get(List.of(key));
        }
        return node;
    }

    /** Writes every value (its current one) with its comment, default and range, sections commented. */
    private void write(Path file) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
            List<String> path = value.getPath();
            for (int i = 1; i < path.size(); i++) {
                List<String> level = path.subList(0, i);
                if (out.get(level) == null) {
                    out.set(level, out.createSubConfig());
                    String comment = spec.getLevelComment(String.join(".", level));
                    if (comment != null) {
                        out.setComment(level, commentText(comment));
                    }
                }
            }
            out.set(path, value.get());
            List<String> lines = new ArrayList<>();
            if (value.getComment() != null) {
                lines.add(value.getComment());
            }
            lines.add("Default: " + value.getDefault());
            if (value.getRange() != null) {
                lines.add("Range: " + value.getRange());
            }
            out.setComment(path, commentText(String.join("\n", lines)));
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(out, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("Config file {} could not be written: {}", file, e.getMessage());
        }
    }

    /** "# text" rather than "#text" on every line. */
    private static String commentText(String comment) {
        return " " + comment.replace("\n", "\n ");
    }
}
