// Stand-in for Minecraft 1.20.1's ServerConfigEntry (net.minecraft.class_3330), not the real game
// code.
package net.minecraft;

public class class_3330<T> {
    private final T key;

    public class_3330(T key) {
        this.key = key;
    }

    public T key() {
        return key;
    }
}
