// Stand-in for Minecraft's vanilla creative tab ids.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceLocation COMBAT = ResourceLocation.parse("combat");

    private CreativeModeTabs() {}
}
