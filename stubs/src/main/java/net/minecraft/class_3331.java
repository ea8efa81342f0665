// Stand-in for Minecraft 1.20.1's ServerConfigList (net.minecraft.class_3331), not the real game
// code: entries are kept in memory only.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3331<K, V extends class_3330<K>> {
    private final List<V> entries = new CopyOnWriteArrayList<>();

    public void method_14633(V entry) {
        // Entries with the same key pile up here; the game's list replaces them.
        entries.add(entry);
    }

    public List<V> entries() {
        return entries;
    }
}
