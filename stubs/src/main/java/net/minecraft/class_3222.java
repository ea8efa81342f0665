// Stand-in for Minecraft 1.20.1's ServerPlayerEntity (net.minecraft.class_3222), not the real game
// code: a player on the server with its game mode.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 extends class_1657 {
    public volatile class_1934 gameMode;

    public class_3222(GameProfile profile, class_1934 gameMode) {
        super(profile);
        this.gameMode = gameMode;
    }
}
