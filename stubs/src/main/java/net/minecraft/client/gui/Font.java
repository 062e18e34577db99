// Stand-in for Minecraft's Font: 6 px a character, 9 px a line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public Font() {}

    public int width(String text) {
        return CHAR_WIDTH * text.codePointCount(0, text.length());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of {@code text} that is at most {@code maxWidth} wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.min(Math.max(0, maxWidth) / CHAR_WIDTH, text.codePointCount(0, text.length()));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps the text into lines at most {@code maxWidth} wide; a line break starts a new line. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Styles are dropped here; Minecraft's split keeps each part's style.
        for (String rest : text.getString().split("\n", -1)) {
            while (width(rest) > maxWidth) {
                String head = plainSubstrByWidth(rest, maxWidth);
                // Break at the last space that fits (or the space just after it), dropping that space.
                int space = rest.charAt(head.length()) == ' ' ? head.length() : head.lastIndexOf(' ');
                if (space > 0) {
                    lines.add(FormattedCharSequence.of(rest.substring(0, space)));
                    rest = rest.substring(space + 1);
                } else {
                    // A word wider than the line is cut; at least one character goes on each line.
                    if (head.isEmpty()) head = rest.substring(0, rest.offsetByCodePoints(0, 1));
                    lines.add(FormattedCharSequence.of(head));
                    rest = rest.substring(head.length());
                }
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }
}
