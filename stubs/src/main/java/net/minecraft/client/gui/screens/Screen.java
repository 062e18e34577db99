// Stand-in for Minecraft's Screen: a title, widgets with focus and tooltips, and the mouse/keyboard entry points.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Set by the host's {@code shift on|off} command. */
    public static boolean shiftDown;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public static boolean hasShiftDown() {
        // Minecraft reads the shift keys from the window; here only this flag counts.
        return shiftDown;
    }

    /** Opens (or resizes) the screen: drops the old widgets and builds them again. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderWidgets(g, mouseX, mouseY, partialTick);
        renderWidgetTooltip(g, mouseX, mouseY);
    }

    protected void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : widgets) w.render(g, mouseX, mouseY, partialTick);
    }

    /** The tooltip of the last shown widget under the mouse that has one (inactive widgets too). */
    protected void renderWidgetTooltip(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractWidget w = widgets.get(i);
            if (w.isMouseOver(mouseX, mouseY) && w.getTooltip() != null) {
                g.renderTooltip(font, w.getTooltip().toCharSequence(font), mouseX, mouseY);
                return;
            }
        }
    }

    /** The first widget that takes the click gets the focus; a click that no widget takes clears it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(mouseX, mouseY, button)) {
                setFocused(w);
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    private void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape (256) closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Minecraft closes only when shouldCloseOnEsc allows, and moves focus with Tab and the
        // arrows; this stub does neither.
        if (key == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    public void tick() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {}
}
