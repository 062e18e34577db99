// Stand-in for Minecraft's language table: every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

final class Language {
    private static Map<String, String> table;

    private Language() {}

    static synchronized String get(String key) {
        if (table == null) {
            table = new HashMap<>();
            try {
                ClassLoader loader = Language.class.getClassLoader();
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    // Only directory roots are read, so lang files in jars are missed, where
                    // Minecraft loads them from every resource pack.
                    if (!root.getProtocol().equals("file")) continue;
                    java.io.File[] namespaces = new java.io.File(root.toURI()).listFiles();
                    if (namespaces == null) continue;
                    for (java.io.File ns : namespaces) {
                        java.io.File lang = new java.io.File(ns, "lang/en_us.json");
                        if (!lang.isFile()) continue;
                        try (var in = new InputStreamReader(new java.io.FileInputStream(lang), StandardCharsets.UTF_8)) {
                            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet())
                                table.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("language files unreadable", e);
            }
        }
        return table.get(key);
    }
}
