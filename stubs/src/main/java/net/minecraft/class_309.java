// Stand-in for Minecraft 1.20.1's Keyboard (net.minecraft.class_309), not the real game code: the
// clipboard is kept in memory.
package net.minecraft;

public class class_309 {
    private volatile String clipboard = "";

    public void method_1455(String text) {
        clipboard = text;
    }

    public String method_1460() {
        return clipboard;
    }
}
