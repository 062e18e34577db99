// Stand-in for Minecraft's FormattedCharSequence: one line of text, ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {

    /** The plain text of the line. */
    String text();

    static FormattedCharSequence of(String text) {
        // Plain text only; Minecraft's sequence feeds styled code points to a sink.
        return () -> text;
    }
}
