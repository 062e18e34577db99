// Stand-in for Minecraft's registry lookup, handed through saving and loading; the stand-in needs none.
package net.minecraft.core;

public interface HolderLookup {

    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
