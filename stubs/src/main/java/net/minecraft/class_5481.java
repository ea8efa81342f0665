// Stand-in for Minecraft 1.20.1's OrderedText (net.minecraft.class_5481), not the real game code.
package net.minecraft;

public interface class_5481 {
    /**
     * The game's OrderedText has no getString; it is read through a character visitor.
     */
    String getString();
}
