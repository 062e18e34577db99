// Stand-in for NeoForge's ModConfigSpec: config values in definition order with defaults, ranges and validators.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String> levelComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String> levelComments) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
        this.levelComments = Map.copyOf(levelComments);
    }

    /** Every value in the order it was defined. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** The comment of a section (dotted path such as "stocks"), or null. */
    public String getLevelComment(String path) {
        return levelComments.get(path);
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> levelComments = new HashMap<>();
        private String comment;

        /** Comment for the next push or define; several strings become several lines. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            for (String part : path.split("\\.")) {
                current.add(part);
            }
            if (comment != null) {
                levelComments.put(String.join(".", current), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) {
                throw new IllegalStateException("pop without push");
            }
            current.remove(current.size() - 1);
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), takeComment(), defaultValue, new Range<>(min, max)));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), takeComment(), defaultValue, new Range<>(min, max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), takeComment(), defaultValue, new Range<>(min, max)));
        }

        /** A list whose elements must all pass the validator; newElement is unused here. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            Function<Object, List<? extends T>> parser = raw -> {
                if (!(raw instanceof List<?> list)) {
                    return null;
                }
                List<T> out = new ArrayList<>();
                for (Object o : list) {
                    // One invalid element rejects the whole list here, whereas NeoForge's
                    // correction drops only the invalid elements.
                    if (!elementValidator.test(o)) {
                        return null;
                    }
                    @SuppressWarnings("unchecked")
                    T t = (T) o;
                    out.add(t);
                }
                return Collections.unmodifiableList(out);
            };
            return add(new ConfigValue<>(fullPath(path), takeComment(), List.copyOf(defaultValue), null, parser));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, levelComments);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(current);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** Inclusive bounds of a ranged value; prints as "min ~ max". */
    public static class Range<V extends Comparable<? super V>> {
        private final V min;
        private final V max;

        public Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public boolean test(V v) {
            return min.compareTo(v) <= 0 && max.compareTo(v) >= 0;
        }

        @Override
        public String toString() {
            // This always prints "min ~ max", whereas NeoForge prints a form such as "> 0" when an
            // int's maximum is Integer.MAX_VALUE.
            return min + " ~ " + max;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Range<?> range;
        private final Function<Object, T> parser;
        private volatile T value;

        protected ConfigValue(List<String> path, String comment, T defaultValue, Range<?> range,
                Function<Object, T> parser) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.range = range;
            this.parser = parser;
        }

        /** The loaded value, or the default before any load. */
        @Override
        public T get() {
            // Before any load this returns the default, whereas NeoForge's get throws while its
            // config is not loaded.
            T v = value;
            return v != null ? v : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            // The value is kept only in memory, whereas NeoForge also writes it into the loaded
            // config.
            this.value = value;
        }

        /** Path parts, e.g. [stocks, maxLeverage]. */
        public List<String> getPath() {
            return path;
        }

        /** Dotted path, e.g. "stocks.maxLeverage". */
        public String getPathString() {
            return String.join(".", path);
        }

        /** The comment given to the builder (lines joined by newlines), or null. */
        public String getComment() {
            return comment;
        }

        /** The range of a defineInRange value, or null. */
        public Range<?> getRange() {
            return range;
        }

        /** The value read from a config file (Integer, Long, Double, List, ...), or null when invalid. */
        public T parse(Object raw) {
            // A number outside its range gives null here, whereas NeoForge's correction clamps a
            // ranged value to the nearer bound.
            return raw == null ? null : parser.apply(raw);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, Range<Integer> range) {
            super(path, comment, defaultValue, range, raw -> {
                Long l = whole(raw);
                return l != null && l == l.intValue() && range.test(l.intValue()) ? l.intValue() : null;
            });
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, String comment, long defaultValue, Range<Long> range) {
            super(path, comment, defaultValue, range, raw -> {
                Long l = whole(raw);
                return l != null && range.test(l) ? l : null;
            });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, Range<Double> range) {
            super(path, comment, defaultValue, range, raw -> {
                if (!(raw instanceof Number n)) {
                    return null;
                }
                double d = n.doubleValue();
                return !Double.isNaN(d) && range.test(d) ? d : null;
            });
        }
    }

    /** A whole number read from a file as a long; decimals, strings and the rest give null. */
    private static Long whole(Object raw) {
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
            return ((Number) raw).longValue();
        }
        return null;
    }
}
