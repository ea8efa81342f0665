// Stand-in for Minecraft 1.20.1's ClientPlayerEntity (net.minecraft.class_746), not the real game
// code: only marks that the client has a player in a world.
package net.minecraft;

public class class_746 {
}
