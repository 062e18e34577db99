package com.obnerel.tycoonexchange.client;

import com.obnerel.money.api.MoneyAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps screen text legible when space is short.
 *
 * <p>{@link #draw} clips text to the width it is given and substitutes an
 * ellipsis, and records the full text so {@link #renderTooltip} can show it
 * when the cursor hovers the clipped word.
 */
final class TextFit {

    private record Tip(int x, int y, int w, Component text) {}

    private final List<Tip> tips = new ArrayList<>();

    void clear() {
        tips.clear();
    }

    /** Draws {@code text} within {@code maxW} pixels, clipped with an ellipsis if needed. */
    int draw(GuiGraphics g, Font font, Component text, int x, int y, int maxW, int color) {
        String s = text.getString();
        if (font.width(s) <= maxW) {
            g.drawString(font, s, x, y, color, false);
            // The width actually drawn is returned so callers can place what follows.
            return font.width(s);
        }
        String cut = cut(font, s, maxW);
        g.drawString(font, cut, x, y, color, false);
        // Only clipped text gets a hover tip here; text that fits needs none.
        tips.add(new Tip(x, y, font.width(cut), text));
        return font.width(cut);
    }

    /** As {@link #draw} but right-aligned so it ends at {@code right}. */
    int drawRight(GuiGraphics g, Font font, Component text, int right, int y, int maxW, int color) {
        // The clipped width is worked out first so the right edge lands on right; draw then clips
        // the same way and records the tip.
        int w = font.width(cut(font, text.getString(), maxW));
        draw(g, font, text, right - w, y, maxW, color);
        return right - w;
    }

    /** Registers a hover tip for {@code text}, whether or not it was clipped. */
    void tip(int x, int y, int w, Component text) {
        tips.add(new Tip(x, y, w, text));
    }

    /** Shows the tooltip for whatever rendered text lies under the cursor. */
    void renderTooltip(GuiGraphics g, Font font, int mouseX, int mouseY, int left, int top) {
        int rx = mouseX - left;
        int ry = mouseY - top;
        for (Tip t : tips) {
            // The hit box covers one line of text, from one pixel above y to nine below, in
            // coordinates relative to left and top.
            if (rx >= t.x && rx < t.x + t.w && ry >= t.y - 1 && ry < t.y + 9) {
                g.renderTooltip(font, font.split(t.text, 260), mouseX, mouseY);
                return;
            }
        }
    }

    /** {@code s} shortened to fit {@code maxW}, ending in an ellipsis if it had to be. */
    static String cut(Font font, String s, int maxW) {
        if (font.width(s) <= maxW) {
            return s;
        }
        String dots = "…";
        // Room is left for the ellipsis, and trailing spaces are dropped so it sits against the
        // last visible character. Below the ellipsis width, the result is the ellipsis alone.
        return font.plainSubstrByWidth(s, Math.max(0, maxW - font.width(dots))).stripTrailing() + dots;
    }

    /**
     * Picks the long form of a label if it fits in {@code maxW}, otherwise the
     * short form.
     */
    static Component pick(Font font, int maxW, Function<Boolean, Component> text) {
        Component full = text.apply(false);
        // The callback gets false for the long form and true for the short one.
        return font.width(full) <= maxW ? full : text.apply(true);
    }

    /**
     * Formats with suffixes (K/M/B/T) when compact output is asked for and the
     * amount is at least a million cents. Otherwise the money mod's own format
     * is used untouched.
     */
    static String money(long cents, boolean compact) {
        if (!compact || Math.abs(cents) < 1_000_000L) {
            return MoneyAPI.format(cents);
        }
        // Example: -1,234,567,890 cents is 12,345,678.90 dollars, shown as "-$12.35M".
        double v = Math.abs(cents) / 100.0;
        String sign = cents < 0 ? "-$" : "$";
        if (v >= 1e12) return sign + String.format(Locale.ROOT, "%.2fT", v / 1e12);
        if (v >= 1e9) return sign + String.format(Locale.ROOT, "%.2fB", v / 1e9);
        if (v >= 1e6) return sign + String.format(Locale.ROOT, "%.2fM", v / 1e6);
        // Not reached in practice, because the million-cent threshold means v is already at least
        // 10,000 dollars and so takes the M branch.
        return sign + String.format(Locale.ROOT, "%.1fK", v / 1_000.0);
    }

    static String money(double cents, boolean compact) {
        return money(Math.round(cents), compact);
    }
}
