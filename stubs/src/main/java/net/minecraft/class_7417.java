// Stand-in for Minecraft 1.20.1's TextContent (net.minecraft.class_7417), not the real game code.
package net.minecraft;

public interface class_7417 {
    String getString();
}
