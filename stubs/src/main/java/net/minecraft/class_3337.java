// Stand-in for Minecraft 1.20.1's Whitelist (net.minecraft.class_3337), not the real game code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3337 extends class_3331<GameProfile, class_3340> {
    public boolean method_14653(GameProfile profile) {
        // Matches id and name here, where Whitelist matches the UUID only.
        return entries().stream().anyMatch(entry -> entry.key().equals(profile));
    }
}
