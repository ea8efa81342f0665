/*
 * Holds process-wide authentication state for at most one server, with every method synchronized
 * on the class. configure binds a server, saves its earlier method_3828 value, applies the mode's
 * authenticationRequired flag through method_3864 and returns a fresh ownership token. Callers
 * hand that token to isCurrent or reset(server, owner), so a stale owner cannot undo a newer
 * configuration. reset() restores the saved value on the bound server and moves the token on.
 */
package ru.zensanex.auth;

import net.minecraft.server.MinecraftServer;

import ru.zensanex.ZensaNexMod;

public final class PeerlessAuthentication {
    private static MinecraftServer managedServer;
    private static AuthenticationMode mode = AuthenticationMode.ONLINE;
    private static boolean originalAuthentication;
    /**
     * Incremented by each configure and each reset, so every token handed out earlier stops
     * matching.
     */
    private static long ownership;

    private PeerlessAuthentication() {
    }

    public static synchronized long configure(MinecraftServer server, AuthenticationMode authenticationMode) {
        if (server == null || authenticationMode == null) {
            throw new IllegalArgumentException("Missing host authentication policy");
        }
        // A different server first releases the old one, restoring its setting; reconfiguring the
        // same server keeps the value saved the first time.
        if (managedServer != server) {
            reset();
            // Remember the server's own setting so reset() can restore it.
            originalAuthentication = server.method_3828();
            managedServer = server;
        }
        mode = authenticationMode;
        server.method_3864(mode.authenticationRequired());
        ownership++;
        ZensaNexMod.LOGGER.info("Peerless authentication mode is {}", authenticationMode);
        return ownership;
    }

    public static synchronized boolean isCurrent(MinecraftServer server, long owner) {
        return managedServer == server && server != null && ownership == owner;
    }

    public static synchronized boolean allowOfflineFallback(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        // A server this class is not managing answers from its own method_3724.
        return managedServer == server ? mode.offlineFallbackAllowed() : server.method_3724();
    }

    public static synchronized void reset(MinecraftServer server, long owner) {
        if (isCurrent(server, owner)) {
            reset();
        }
    }

    /**
     * The token moves on even with no bound server, so tokens from before a reset always go stale.
     */
    public static synchronized void reset() {
        MinecraftServer previous = managedServer;
        managedServer = null;
        mode = AuthenticationMode.ONLINE;
        ownership++;
        if (previous != null) {
            previous.method_3864(originalAuthentication);
        }
    }
}
