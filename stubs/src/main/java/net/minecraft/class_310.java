// Stand-in for Minecraft 1.20.1's MinecraftClient (net.minecraft.class_310), not the real game code:
// the single client, its screens and world state. Whoever runs it (the example host, a test)
// calls tick() on its client thread 20 times a second.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

public class class_310 {
    public static final int SCALED_WIDTH = 427;
    public static final int SCALED_HEIGHT = 240;
    private static final PacketSender PACKET_SENDER = new PacketSender() {
    };
    private static volatile class_310 instance;

    public final File field_1697;
    /** Stand-in own: the player's name, also used to join servers. */
    public final String playerName;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309();
    public final class_329 field_1705 = new class_329();
    public class_437 field_1755;
    public class_638 field_1687;
    public class_746 field_1724;
    /** Stand-in own: the current screen as last drawn. */
    public volatile class_332 lastFrame = new class_332(SCALED_WIDTH, SCALED_HEIGHT);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_1132 server;
    private class_642 serverEntry;
    private class_634 connection;

    public class_310(File runDirectory, String playerName) {
        this.field_1697 = runDirectory;
        this.playerName = playerName;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in own: one client tick: the queued tasks, END_CLIENT_TICK, then a frame. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        render();
    }

    /** Stand-in own: draws the current screen (nothing in a world without one) as the last frame. */
    public void render() {
        class_332 frame = new class_332(SCALED_WIDTH, SCALED_HEIGHT);
        if (field_1755 != null) {
            field_1755.method_25394(frame, -1, -1, 0f);
        }
        lastFrame = frame;
    }

    /** Null opens the title screen outside a world and closes the screen in one. */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, SCALED_WIDTH, SCALED_HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, SCALED_WIDTH, SCALED_HEIGHT);
        }
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    /** Stand-in own: creates a survival world without commands, hosted by this player, and enters it. */
    public void startSingleplayer() {
        server = new class_1132(playerName, class_1934.field_9215, false);
        server.start();
        joinWorld(new class_634(null), null);
    }

    void joinWorld(class_634 handler, class_642 entry) {
        connection = handler;
        serverEntry = entry;
        field_1687 = new class_638();
        field_1724 = new class_746();
        method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, PACKET_SENDER, this);
    }

    /** Stand-in own: leaves the world (stopping its integrated server) for the title screen. */
    public void disconnect() {
        if (field_1687 == null) {
            return;
        }
        class_634 handler = connection;
        handler.close();
        if (server != null) {
            server.stop();
        }
        connection = null;
        server = null;
        serverEntry = null;
        field_1687 = null;
        field_1724 = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        method_1507(null);
    }

    void connectionClosed(class_634 handler) {
        if (handler == connection) {
            System.out.println("Lost connection to the server");
            disconnect();
        }
    }
}
