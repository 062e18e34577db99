// Stand-in for Minecraft's AbstractContainerScreen: a centred panel for a menu, labels drawn relative to its corner.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Background, widgets, labels shifted to the panel's corner, then the hovered widget's tooltip. */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBg(g, partialTick, mouseX, mouseY);
        renderWidgets(g, mouseX, mouseY, partialTick);
        g.translate(leftPos, topPos);
        renderLabels(g, mouseX, mouseY);
        g.translate(-leftPos, -topPos);
        renderWidgetTooltip(g, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Minecraft also draws the player inventory label here; this stub draws only the title.
        g.drawString(font, title, 8, 6, 0x404040, false);
    }

    @Override
    public final void tick() {
        containerTick();
    }

    protected void containerTick() {}

    /** Escape, or the inventory key (E, 69) when no widget took it, closes the menu. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (super.keyPressed(key, scanCode, modifiers)) return true;
        // Minecraft matches the bound inventory key; here it is always E.
        if (key == 69) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }
}
