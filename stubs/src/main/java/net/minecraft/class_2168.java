// Stand-in for Minecraft 1.20.1's ServerCommandSource (net.minecraft.class_2168), not the real game
// code: a player running a command; its feedback is kept and printed.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    public final List<class_2561> feedback = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        class_2561 text = message.get();
        feedback.add(text);
        System.out.println("[" + player.method_7334().getName() + "] " + text.getString());
    }
}
