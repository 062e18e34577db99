// Stand-in for Minecraft's client: the open screen, the client player and the font; the host drives it.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    /** The GUI size of the stand-in window. */
    public static final int WIDTH = 480;
    public static final int HEIGHT = 270;
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public LocalPlayer player;
    public final Font font = new Font();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen and opens the given one (null for none). */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        // Fixed size here, not Minecraft's scaled window size.
        if (next != null) next.init(this, WIDTH, HEIGHT);
    }
}
