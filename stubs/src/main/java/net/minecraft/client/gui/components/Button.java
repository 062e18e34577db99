// Stand-in for Minecraft's Button: a labelled box that runs its action on a left click (or Enter/Space when focused).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {

    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Enter, space and keypad Enter press a focused button.
        if (!active || !visible || (key != 257 && key != 32 && key != 335)) return false;
        onPress();
        return true;
    }

    /**
     * Plain fills stand in for the game's button sprites, and a label too wide is cut off rather
     * than scrolled as in the game.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hovered = active && isMouseOver(mouseX, mouseY);
        g.fill(x, y, x + width, y + height, hovered ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xFF3C3C3C : hovered ? 0xFF7C86B8 : 0xFF6F6F6F);
        if (active) g.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFFA8A8A8);
        // The label is centred between 2 px margins and cut where it does not fit.
        Font font = Minecraft.getInstance().font;
        String label = font.plainSubstrByWidth(getMessage().getString(), width - 4);
        int center = x + width / 2;
        g.drawString(font, label, center - font.width(label) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFF : 0xA0A0A0, true);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Only the bounds can be set; the game's builder also takes a tooltip and narration.
         */
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
