// Stand-in for Minecraft 1.20.1's IntegratedServer (net.minecraft.class_1132), not the real game
// code: the singleplayer world's server. Opened to LAN, it listens on a real socket and admits
// players through the stand-ins' own line protocol: the client sends "HELLO <name>", the server
// answers "OK" or "DENIED <reason>", and the player stays until the connection closes.
package net.minecraft;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket lanSocket;

    /** A world hosted by the named player, created with this game mode and commands flag. */
    public class_1132(String hostName, class_1934 gameMode, boolean commandsAllowed) {
        super(offlineProfile(hostName), gameMode, commandsAllowed);
    }

    /** The profile an offline server gives a name: a UUID derived from "OfflinePlayer:<name>". */
    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
        try {
            lanSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        setDefaultGameMode(gameMode);
        method_3760().method_14607(cheatsAllowed);
        ServerSocket socket = lanSocket;
        daemon("LAN server", () -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    connections.add(connection);
                    daemon("LAN player", () -> serve(connection));
                }
            } catch (IOException closed) {
                // The server stopped.
            }
        });
        return true;
    }

    private void serve(Socket connection) {
        try (connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = connection.getOutputStream();
            String hello = in.readLine();
            if (hello == null || !hello.startsWith("HELLO ")) {
                return;
            }
            GameProfile profile = offlineProfile(hello.substring(6).trim());
            class_3222 player = CompletableFuture.supplyAsync(() -> admit(profile), this).join();
            out.write((player != null ? "OK\n" : "DENIED You are not white-listed on this server!\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (player == null) {
                return;
            }
            try {
                while (in.read() != -1) {
                    // Nothing more is sent; the player stays until the connection ends.
                }
            } finally {
                execute(() -> {
                    method_3760().method_14571().remove(player);
                    System.out.println("[Server] " + profile.getName() + " left the game");
                });
            }
        } catch (IOException closed) {
            // The player's connection ended.
        } finally {
            connections.remove(connection);
        }
    }

    /** Runs on the server thread: refuses a player missing from an enabled whitelist. */
    private class_3222 admit(GameProfile profile) {
        class_3324 players = method_3760();
        if (players.method_14614() && !players.method_14590().method_14653(profile)) {
            System.out.println("[Server] " + profile.getName() + " is not white-listed");
            return null;
        }
        class_3222 player = new class_3222(profile, method_3790());
        players.method_14571().add(player);
        System.out.println("[Server] " + profile.getName() + " joined the game");
        return player;
    }

    @Override
    public boolean method_3860() {
        return lanSocket != null;
    }

    @Override
    public int method_3756() {
        ServerSocket socket = lanSocket;
        return socket != null ? socket.getLocalPort() : -1;
    }

    /** Also stops listening and drops every LAN player's connection. */
    @Override
    public void stop() {
        super.stop();
        close(lanSocket);
        connections.forEach(class_1132::close);
    }

    static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
