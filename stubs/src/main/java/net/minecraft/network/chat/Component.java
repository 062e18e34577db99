// Stand-in for Minecraft's chat component: literal and translatable text, resolved through Language.
package net.minecraft.network.chat;

public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The resolved text, with the appended siblings. */
    String getString();

    MutableComponent copy();
}
