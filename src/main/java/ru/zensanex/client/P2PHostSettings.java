/*
 * Client-side store for the host settings edited on P2PHostSettingsScreen: game mode, commands,
 * whitelist and authentication mode, all static and guarded by the class lock. sync loads them
 * from the integrated server the first time it sees that server, and afterwards refreshes only
 * commands and whitelist while method_3860 is true. Setters change only the stored values, except
 * that the authentication mode is also written to peerless.json. applyAuthenticationBeforePublish
 * hands the mode to PeerlessAuthentication, and applyLive pushes commands and whitelist to the
 * running server on its executor.
 */
package ru.zensanex.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_3337;
import net.minecraft.class_3340;

import ru.zensanex.auth.AuthenticationMode;
import ru.zensanex.auth.PeerlessAuthentication;

@Environment(EnvType.CLIENT)
final class P2PHostSettings {
    /**
     * The last server passed to sync; a different instance triggers a full reload of all four
     * values.
     */
    private static class_1132 boundServer;
    private static class_1934 gameMode = class_1934.field_9215;
    private static boolean commands;
    private static boolean whitelist;
    /**
     * Loaded once when the class initializes and again for each new server in sync.
     */
    private static AuthenticationMode authenticationMode = loadAuthMode();

    private P2PHostSettings() {
    }

    /**
     * Prefers a config folder under field_1697 of the client, creating it when needed; a null
     * client or field, or any failure, falls back to the relative path config/peerless.json.
     */
    private static Path authConfigPath() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1697 != null) {
                Path dir = mc.field_1697.toPath().resolve("config");
                Files.createDirectories(dir);
                return dir.resolve("peerless.json");
            }
        } catch (Throwable ignored) {
        }
        return Path.of("config", "peerless.json");
    }

    private static AuthenticationMode loadAuthMode() {
        try {
            Path path = authConfigPath();
            // A missing file means ONLINE.
            if (!Files.exists(path)) {
                return AuthenticationMode.ONLINE;
            }
            String text = Files.readString(path);
            // Matching is by substring, so OFFLINE_UUID_FIXER has to be tested first because its
            // text also contains OFFLINE; any other content, or a read failure, gives ONLINE.
            if (text.contains("OFFLINE_UUID_FIXER")) return AuthenticationMode.OFFLINE_UUID_FIXER;
            if (text.contains("OFFLINE")) return AuthenticationMode.OFFLINE;
        } catch (Throwable ignored) {
        }
        return AuthenticationMode.ONLINE;
    }

    private static void saveAuthMode(AuthenticationMode mode) {
        try {
            Path path = authConfigPath();
            // Overwrites the file with a one-field JSON object such as
            // {"authenticationMode":"OFFLINE"}; if the write fails, the mode lives only in memory.
            Files.writeString(path, "{\"authenticationMode\":\"" + mode.name() + "\"}");
        } catch (Throwable ignored) {
        }
    }

    static synchronized void sync(class_1132 server) {
        if (boundServer != server) {
            boundServer = server;
            gameMode = server.method_3790();
            // When published, the flag comes from the player list; otherwise it comes from
            // method_194 on method_27728.
            commands = server.method_3860()
                    ? server.method_3760().method_14579()
                    : server.method_27728().method_194();
            whitelist = server.method_3760().method_14614();
            authenticationMode = loadAuthMode();
        } else if (server.method_3860()) {
            // While the world is published, re-read the live permission state.
            commands = server.method_3760().method_14579();
            whitelist = server.method_3760().method_14614();
        }
    }

    /**
     * The server argument is not read; the result is whatever sync or the setter stored last.
     */
    static synchronized class_1934 gameMode(class_1132 server) {
        return gameMode;
    }

    static synchronized void setGameMode(class_1934 value) {
        gameMode = value;
    }

    static synchronized boolean commands(class_1132 server) {
        return commands;
    }

    static synchronized void setCommands(boolean value) {
        commands = value;
    }

    static synchronized boolean whitelist(class_1132 server) {
        return whitelist;
    }

    static synchronized void setWhitelist(boolean value) {
        whitelist = value;
    }

    static synchronized AuthenticationMode authenticationMode(class_1132 server) {
        return authenticationMode;
    }

    static synchronized void setAuthenticationMode(AuthenticationMode value) {
        authenticationMode = value;
        saveAuthMode(value);
    }

    /**
     * The mode is read under this class's lock, but configure is called after that lock is
     * released; the returned value is configure's ownership token.
     */
    static long applyAuthenticationBeforePublish(class_1132 server) {
        AuthenticationMode mode;
        synchronized (P2PHostSettings.class) {
            mode = authenticationMode;
        }
        return PeerlessAuthentication.configure(server, mode);
    }

    /**
     * Both flags are captured under the lock, then the work is queued with server.execute, so the
     * player list changes on the server's executor rather than on the calling thread.
     */
    static void applyLive(class_1132 server) {
        boolean allowCommands;
        boolean useWhitelist;
        synchronized (P2PHostSettings.class) {
            allowCommands = commands;
            useWhitelist = whitelist;
        }
        server.execute(() -> {
            class_3324 playerList = server.method_3760();
            playerList.method_14607(allowCommands);
            // Before the whitelist is enabled, each online player whose profile is not yet listed
            // is added to it.
            if (useWhitelist) {
                class_3337 userWhiteList = playerList.method_14590();
                for (class_3222 player : playerList.method_14571()) {
                    if (!userWhiteList.method_14653(player.method_7334())) {
                        userWhiteList.method_14633(new class_3340(player.method_7334()));
                    }
                }
            }
            // This also runs with false, so clearing the setting turns the whitelist off.
            playerList.method_14557(useWhitelist);
            for (class_3222 player : playerList.method_14571()) {
                // Push the updated permissions and command tree to every online player.
                playerList.method_14576(player);
                server.method_3734().method_9241(player);
            }
        });
    }
}
