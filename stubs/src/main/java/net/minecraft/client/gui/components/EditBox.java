// Stand-in for Minecraft's EditBox: a one-line text field with a filter, a maximum length, typing and backspace at the end.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    /** Takes the text (cut to the maximum length) only if the filter accepts it. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (filter.test(next)) value = next;
    }

    public String getValue() {
        return value;
    }

    public boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only Backspace (259) is handled; Minecraft's field also takes arrows, Delete, Home, End,
        // copy and paste.
        if (key != 259) return false;
        // Backspace drops the last character, if the filter accepts what is left.
        if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        // The end of the text is shown when it is wider than the field.
        String shown = value;
        while (font.width(shown) > width - 8) shown = shown.substring(shown.offsetByCodePoints(0, 1));
        int ty = y + (height - 8) / 2;
        int end = g.drawString(font, shown, x + 4, ty, active ? 0xE0E0E0 : 0x707070, true);
        // The caret stays lit while focused; in Minecraft it blinks.
        if (isFocused()) g.fill(end, ty - 1, end + 1, ty + 9, 0xFFD0D0D0);
    }
}
