// Stand-in for Fabric API's Event (not the real library): listeners are kept in order and the
// invoker calls each of them.
package net.fabricmc.fabric.api.event;

import net.minecraft.class_2960;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);

    public void register(class_2960 phase, T listener) {
        register(listener);
    }
}
