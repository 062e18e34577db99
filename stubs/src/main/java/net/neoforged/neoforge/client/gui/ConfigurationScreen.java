// Stand-in for NeoForge's ConfigurationScreen: lists every config value of a mod as "path = value" lines.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Values cannot be edited here, unlike NeoForge's screen, which edits and saves them.
 */
public class ConfigurationScreen extends Screen {
    private static final int TOP = 24;
    private static final int LINE = 9;

    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.literal(container.getModId() + " configuration"));
        this.container = container;
        this.parent = parent;
    }

    /** One "path = value" line per value of every config of the mod, in definition order. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ModConfig config : container.getConfigs()) {
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                lines.add(value.getPathString() + " = " + value.get());
            }
        }
        return lines;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title.getString(), 8, 8, 0xFFFFFF, true);
        List<String> lines = lines();
        // Squeeze the step when the lines would run off the bottom, so every value shows.
        int step = lines.isEmpty() ? LINE : Math.min(LINE, Math.max(1, (height - TOP - 4) / lines.size()));
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), 8, TOP + i * step, 0xE0E0E0, false);
        }
    }

    public void onClose() {
        minecraft.setScreen(parent);
    }
}
