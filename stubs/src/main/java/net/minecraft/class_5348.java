// Stand-in for Minecraft 1.20.1's StringVisitable (net.minecraft.class_5348), not the real game code.
package net.minecraft;

public interface class_5348 {
    String getString();
}
