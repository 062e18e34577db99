// Stand-in for Minecraft's GuiGraphics: draws into a BufferedImage at scale 3 and records every string drawn.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private static final int SCALE = 3;
    /** 6 GUI px a character at scale 3: the monospaced font advances 0.6 of its size. */
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 30);

    /** A string as drawn: position in GUI pixels (translation applied), ARGB colour, text. */
    public record Text(int x, int y, int color, String text) {}

    private final int width;
    private final int height;
    private final BufferedImage image;
    private final Graphics2D g;
    private final List<Text> texts = new ArrayList<>();
    private int dx;
    private int dy;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(AWT_FONT);
        // The dimmed world behind the screen.
        g.setColor(new java.awt.Color(0xFF101010, true));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public BufferedImage image() {
        return image;
    }

    /** Every non-empty string drawn so far, in order. */
    public List<String> strings() {
        return texts.stream().map(Text::text).toList();
    }

    /** Every non-empty string drawn so far with its position and colour, in order. */
    public List<Text> texts() {
        return List.copyOf(texts);
    }

    /** Shifts everything drawn after this by (dx, dy) GUI pixels; undo with the negated offset. */
    public void translate(int dx, int dy) {
        this.dx += dx;
        this.dy += dy;
    }

    private static int opaque(int color) {
        return (color >>> 24) == 0 ? color | 0xFF000000 : color;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2) + dx, top = Math.min(y1, y2) + dy;
        // A zero alpha is made opaque here; Minecraft's fill draws it transparent.
        g.setColor(new java.awt.Color(opaque(color), true));
        g.fillRect(left * SCALE, top * SCALE, Math.abs(x2 - x1) * SCALE, Math.abs(y2 - y1) * SCALE);
    }

    /** Draws the text with its top left at (x, y); returns the x just past it. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        color = opaque(color);
        if (!text.isEmpty()) texts.add(new Text(x + dx, y + dy, color, text));
        if (shadow) glyphs(text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
        glyphs(text, x, y, color);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    /** Each character centred in its own 6 px cell, so the image matches Font's widths. */
    private void glyphs(String text, int x, int y, int color) {
        g.setColor(new java.awt.Color(color, true));
        int cell = 6 * SCALE;
        int baseline = (y + dy + 8) * SCALE - 2;
        int px = (x + dx) * SCALE;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            String c = text.substring(i, text.offsetByCodePoints(i, 1));
            int w = g.getFontMetrics().stringWidth(c);
            g.drawString(c, px + (cell - w) / 2, baseline);
            px += cell;
        }
    }

    /** A tooltip box beside the mouse with the given lines. */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
        // No extra gap after the first line, unlike Minecraft's tooltip, which adds 2 px.
        int h = lines.size() * 10 - 2;
        int x = mouseX + 12, y = mouseY - 12;
        // Flip to the left of the mouse when it would leave the screen; keep it on screen vertically.
        if (x + w + 4 > width) x = Math.max(4, mouseX - 16 - w);
        if (y + h + 4 > height) y = height - h - 4;
        y = Math.max(4, y);
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, 0x505000FF);
        fill(x - 3, y - 2, x - 2, y + h + 2, 0x505000FF);
        fill(x + w + 2, y - 2, x + w + 3, y + h + 2, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF, true);
    }

    /** As above with one line a component (not wrapped); the extra tooltip image is not drawn. */
    public void renderTooltip(Font font, List<? extends Component> lines, Optional<?> image, int mouseX, int mouseY) {
        renderTooltip(font, lines.stream().map(c -> FormattedCharSequence.of(c.getString())).toList(), mouseX, mouseY);
    }
}
