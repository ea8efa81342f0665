// Stand-in for Minecraft 1.20.1's ServerInfo (net.minecraft.class_642), not the real game code.
package net.minecraft;

public class class_642 {
    public String field_3752;

    /**
     * Address and local are dropped here; the game's ServerInfo keeps both.
     */
    public class_642(String name, String address, boolean local) {
        this.field_3752 = name;
    }
}
