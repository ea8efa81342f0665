// Stand-in for Minecraft 1.20.1's MinecraftServer (net.minecraft.server.MinecraftServer), not the
// real game code: a thread ticking 20 times a second that runs the tasks given to it.
package net.minecraft.server;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1934;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_7157;

public abstract class MinecraftServer implements Executor {
    private static final long TICK_NANOS = 50_000_000L;

    public final long[] field_4573 = new long[100];
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameProfile hostProfile;
    private final class_5219 saveProperties;
    private final class_3324 playerManager;
    private class_2170 commandManager;
    private volatile class_1934 defaultGameMode;
    private volatile boolean onlineMode = true;
    private volatile boolean running;
    private int ticks;

    /** The host's profile, or null for a server nobody plays on locally. */
    protected MinecraftServer(GameProfile hostProfile, class_1934 gameMode, boolean commandsAllowed) {
        this.hostProfile = hostProfile;
        this.defaultGameMode = gameMode;
        this.saveProperties = () -> commandsAllowed;
        this.playerManager = new class_3324(commandsAllowed) {
        };
    }

    /**
     * Stand-in own: builds the command manager (firing command registration; only integrated
     * servers exist here), adds the host's player, who stays first in the player list, and starts
     * the server thread.
     */
    public void start() {
        commandManager = new class_2170(class_2170.class_5364.INTEGRATED, new class_7157() {
        });
        if (hostProfile != null) {
            playerManager.method_14571().add(new class_3222(hostProfile, defaultGameMode));
        }
        running = true;
        Thread thread = new Thread(this::runTicks, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stand-in own: ends the server thread; tasks still queued are dropped. */
    public void stop() {
        running = false;
    }

    private void runTicks() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            field_4573[ticks++ % field_4573.length] = System.nanoTime() - start;
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /**
     * Always queues, even on the server thread; the game's execute runs the task at once when
     * called from that thread.
     */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public float method_3830() {
        return (float) (Arrays.stream(field_4573).average().orElse(0) / 1_000_000.0);
    }

    public class_5219 method_27728() {
        return saveProperties;
    }

    public boolean method_3724() {
        return hostProfile != null;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_1934 method_3790() {
        return defaultGameMode;
    }

    protected void setDefaultGameMode(class_1934 gameMode) {
        defaultGameMode = gameMode;
    }

    public boolean method_3828() {
        return onlineMode;
    }

    public void method_3864(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    public abstract boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port);

    public abstract boolean method_3860();

    public abstract int method_3756();
}
