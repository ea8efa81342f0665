// Stand-in for Minecraft 1.20.1's SaveProperties (net.minecraft.class_5219), not the real game code.
package net.minecraft;

public interface class_5219 {
    boolean method_194();
}
