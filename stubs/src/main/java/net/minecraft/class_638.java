// Stand-in for Minecraft 1.20.1's ClientWorld (net.minecraft.class_638), not the real game code:
// only marks that the client is in a world.
package net.minecraft;

public class class_638 {
}
