// Stand-in for Minecraft 1.20.1's ChatHud (net.minecraft.class_338), not the real game code: each
// message is kept and printed.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    public final List<class_2561> messages = new CopyOnWriteArrayList<>();

    public void method_1812(class_2561 message) {
        // Kept without limit here; ChatHud drops messages beyond 100.
        messages.add(message);
        System.out.println("[CHAT] " + message.getString());
    }
}
