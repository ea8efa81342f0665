// Stand-in for Minecraft 1.20.1's CommandRegistryAccess (net.minecraft.class_7157), not the real
// game code; the mod's command uses no registry.
package net.minecraft;

public interface class_7157 {
}
