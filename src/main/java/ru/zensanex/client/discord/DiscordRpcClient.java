/*
 * Keeps one connection to the local Discord app on a shared instance, and its public methods
 * synchronize on that instance, so channel, lastSent and startedAt change under one lock. start()
 * tries the sockets in turn, handshaking until one answers READY. updatePresence then turns each
 * changed presence into a SET_ACTIVITY command, and exchange writes it as one frame and blocks
 * until the reply arrives. Any failure closes the channel and sets it back to null, which makes
 * later updates return at once; start() may be called again to reconnect.
 */
package ru.zensanex.client.discord;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import ru.zensanex.ZensaNexMod;

/**
 * Discord Rich Presence over the desktop app's local IPC socket. Disabled, and every call a no-op,
 * without the zensanex.discord.appId property, without a running app, or once the app goes away.
 */
@Environment(EnvType.CLIENT)
public final class DiscordRpcClient {
    private static final DiscordRpcClient INSTANCE = new DiscordRpcClient();
    /**
     * Opcode 0 is sent only once, as the first frame on a freshly opened socket.
     */
    private static final int OP_HANDSHAKE = 0;
    /**
     * Opcode 1 carries every command, and it is the only reply opcode that exchange accepts.
     */
    private static final int OP_FRAME = 1;

    /**
     * Null while disconnected; start proceeds only when it is null, and updatePresence returns at
     * once when it is null.
     */
    private ByteChannel channel;
    /**
     * Set after any exchange that did not throw, including one Discord answered with ERROR, so
     * that presence is not sent again.
     */
    private Presence lastSent;
    /**
     * Unix time in seconds, sent as timestamps.start whenever the presence shows elapsed time.
     */
    private long startedAt;

    /**
     * Record equality compares all five fields, which is what the duplicate check in
     * updatePresence relies on.
     */
    @Environment(EnvType.CLIENT)
    private record Presence(String details, String state, int partySize, int partyMax, boolean showElapsed) {
    }

    private DiscordRpcClient() {
    }

    public static DiscordRpcClient getInstance() {
        return INSTANCE;
    }

    /** Connects to the first of discord-ipc-0..9 that answers the handshake. */
    public synchronized void start() {
        String appId = System.getProperty("zensanex.discord.appId");
        if (appId == null || appId.isBlank() || this.channel != null) return;
        JsonObject handshake = new JsonObject();
        handshake.addProperty("v", 1);
        handshake.addProperty("client_id", appId);
        // A failed attempt disconnects and leaves channel null, so the loop moves to the next
        // index; the first success ends the loop.
        for (int index = 0; index < 10 && this.channel == null; index++) {
            try {
                // exchange writes to this.channel, so the channel must be assigned before the
                // handshake is sent.
                this.channel = open(index);
                JsonObject ready = exchange(OP_HANDSHAKE, handshake);
                // event gives null when evt is missing, so a reply without evt also counts as a
                // failed handshake.
                if (!"READY".equals(event(ready))) {
                    throw new IOException("unexpected handshake reply " + ready);
                }
                ZensaNexMod.LOGGER.info("Discord presence connected on discord-ipc-{}", index);
            } catch (Exception e) {
                // If all ten attempts fail, channel stays null and every update is a no-op until
                // start succeeds.
                disconnect();
            }
        }
    }

    public void updatePresence(String details, String state, boolean showElapsed) {
        // A partyMax of 0 leaves the party out of the activity.
        updatePresence(details, state, 0, 0, showElapsed);
    }

    /** A partyMax of 0 sends no party. Does nothing when the presence equals the last one sent. */
    public synchronized void updatePresence(String details, String state, int partySize, int partyMax, boolean showElapsed) {
        Presence presence = new Presence(details, state, partySize, partyMax, showElapsed);
        if (this.channel == null || presence.equals(this.lastSent)) return;
        // The elapsed time carries on while the state text stays the same and timed, so a player
        // joining a hosted room doesn't restart it.
        if (this.lastSent == null || !this.lastSent.showElapsed() || !Objects.equals(this.lastSent.state(), state)) {
            // For example, if the last presence was timed with state "Room" and the new one keeps
            // "Room" with a larger party, the clock is kept; a new state text, or a last presence
            // that was untimed, restarts it.
            this.startedAt = System.currentTimeMillis() / 1000L;
        }
        try {
            // Blocks this thread, and the lock with it, until Discord replies.
            JsonObject reply = exchange(OP_FRAME, setActivity(presence));
            if ("ERROR".equals(event(reply))) {
                ZensaNexMod.LOGGER.warn("Discord refused the presence: {}", reply.get("data"));
            }
            this.lastSent = presence;
        } catch (Exception e) {
            ZensaNexMod.LOGGER.info("Discord presence stopped: {}", e.toString());
            // Any I/O or JSON failure drops the connection, so later updates do nothing until
            // start connects again.
            disconnect();
        }
    }

    /**
     * Reads startedAt, so updatePresence must settle the start time before it builds the command.
     */
    private JsonObject setActivity(Presence presence) {
        JsonObject activity = new JsonObject();
        activity.addProperty("details", presence.details());
        activity.addProperty("state", presence.state());
        if (presence.showElapsed()) {
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty("start", this.startedAt);
            activity.add("timestamps", timestamps);
        }
        if (presence.partyMax() > 0) {
            JsonArray size = new JsonArray();
            size.add(presence.partySize());
            size.add(presence.partyMax());
            JsonObject party = new JsonObject();
            // Derived from the process id, so every update from this process carries the same
            // party id.
            party.addProperty("id", "peerless-" + ProcessHandle.current().pid());
            party.add("size", size);
            activity.add("party", party);
        }
        JsonObject args = new JsonObject();
        // The process id of the game, sent with every activity.
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);
        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        // A fresh random nonce for each command.
        command.addProperty("nonce", UUID.randomUUID().toString());
        return command;
    }

    /** The environment is read on every call, so a changed runtime directory is honoured. */
    private static ByteChannel open(int index) throws IOException {
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            // On Windows the named pipe is opened like a file.
            return new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + index, "rw").getChannel();
        }
        String dir = Stream.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")
                .map(System::getenv).filter(Objects::nonNull).findFirst().orElse("/tmp");
        return SocketChannel.open(UnixDomainSocketAddress.of(Path.of(dir, "discord-ipc-" + index)));
    }

    /**
     * Sends one frame (little-endian opcode and length, then JSON) and reads the reply. A reply
     * other than a plain frame means Discord closed the connection.
     */
    private JsonObject exchange(int op, JsonObject payload) throws IOException {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // For a 2-byte body the buffer holds 10 bytes: opcode, then the length 2, then the body;
        // flip readies the buffer for writing out.
        out.putInt(op).putInt(body.length).put(body).flip();
        while (out.hasRemaining()) this.channel.write(out);
        ByteBuffer header = readFully(8);
        int replyOp = header.getInt();
        // The header's second int is the body length, read in full and decoded as UTF-8.
        String text = StandardCharsets.UTF_8.decode(readFully(header.getInt())).toString();
        if (replyOp != OP_FRAME) throw new IOException("Discord closed the connection: " + text);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String event(JsonObject reply) {
        // A missing evt or a JSON null evt both give null.
        return reply.has("evt") && !reply.get("evt").isJsonNull() ? reply.get("evt").getAsString() : null;
    }

    private ByteBuffer readFully(int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // A single read may return fewer bytes than asked, so reading repeats until the buffer
            // is full; -1 means the peer closed.
            if (this.channel.read(buffer) < 0) throw new EOFException("Discord closed the connection");
        }
        // Flipped so callers read from the start, in little-endian order to match the frame
        // header.
        return buffer.flip();
    }

    private void disconnect() {
        try {
            if (this.channel != null) this.channel.close();
        } catch (IOException ignored) {
        }
        // Cleared even if closing failed, so the client always reads as disconnected afterwards.
        this.channel = null;
    }
}
