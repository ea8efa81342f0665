// Stand-in for Minecraft 1.20.1's WhitelistEntry (net.minecraft.class_3340), not the real game code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3340 extends class_3330<GameProfile> {
    public class_3340(GameProfile profile) {
        super(profile);
    }
}
