// Stand-in for Minecraft 1.20.1's PlayerEntity (net.minecraft.class_1657), not the real game code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 {
    private final GameProfile profile;

    public class_1657(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
