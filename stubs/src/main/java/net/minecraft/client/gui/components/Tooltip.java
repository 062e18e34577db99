// Stand-in for Minecraft's Tooltip: a widget's hover text, wrapped at 170 px.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /**
     * Splits the text anew on each call; the game caches the lines and takes the Minecraft
     * instance, not a Font.
     */
    public List<FormattedCharSequence> toCharSequence(Font font) {
        return font.split(message, 170);
    }
}
