// Stand-in for the Discord desktop app's local IPC socket (Rich Presence), not the real app.
package standin.discord;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Listens on discord-ipc-0 in the given directory (point XDG_RUNTIME_DIR at it), answers the
 * handshake with READY and each command with a reply echoing cmd and nonce, and records and prints
 * each activity set.
 */
public final class DiscordStandIn {
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;

    private final Path socket;
    private final List<JsonObject> activities = new CopyOnWriteArrayList<>();
    private final Set<SocketChannel> clients = ConcurrentHashMap.newKeySet();
    private ServerSocketChannel server;

    private record Frame(int op, JsonObject body) {
    }

    public DiscordStandIn(Path directory) {
        // Only discord-ipc-0 is served; clients also try discord-ipc-1 to discord-ipc-9, where the
        // app may listen.
        this.socket = directory.resolve("discord-ipc-0");
    }

    /** Usage: DiscordStandIn DIRECTORY; serves until the process is killed. */
    public static void main(String[] args) throws Exception {
        new DiscordStandIn(Path.of(args[0])).start();
        System.out.println("Discord stand-in listening; set XDG_RUNTIME_DIR=" + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }

    public synchronized void start() throws IOException {
        Files.createDirectories(this.socket.getParent());
        Files.deleteIfExists(this.socket);
        this.server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        this.server.bind(UnixDomainSocketAddress.of(this.socket));
        Thread acceptor = new Thread(this::accept, "discord-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the socket and every open connection, as the app does when it quits. */
    public synchronized void stop() throws IOException {
        this.server.close();
        for (SocketChannel client : this.clients) client.close();
        Files.deleteIfExists(this.socket);
    }

    /** Activities received so far, oldest first. */
    public List<JsonObject> activities() {
        return List.copyOf(this.activities);
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel client = this.server.accept();
                this.clients.add(client);
                Thread connection = new Thread(() -> serve(client), "discord-stand-in-client");
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException closed) {
            // stop() closed the server socket.
        }
    }

    private void serve(SocketChannel client) {
        try (client) {
            Frame hello = receive(client);
            // Only the presence of client_id is checked; the app also rejects an unknown client id
            // or a wrong version.
            if (hello.op() != OP_HANDSHAKE || !hello.body().has("client_id")) {
                JsonObject error = new JsonObject();
                error.addProperty("code", 4000);
                error.addProperty("message", "Invalid handshake");
                send(client, OP_CLOSE, error);
                return;
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", "0");
            user.addProperty("username", "stand-in");
            // READY is cut down to the version and a fixed user; the app's also carries a config
            // object.
            JsonObject data = new JsonObject();
            data.addProperty("v", 1);
            data.add("user", user);
            JsonObject ready = new JsonObject();
            ready.addProperty("cmd", "DISPATCH");
            ready.addProperty("evt", "READY");
            ready.add("data", data);
            send(client, OP_FRAME, ready);
            // Any other opcode ends the session, ping included, where the app answers a ping with
            // a pong.
            for (Frame command = receive(client); command.op() == OP_FRAME; command = receive(client)) {
                send(client, OP_FRAME, answer(command.body()));
            }
        } catch (IOException | RuntimeException e) {
            // The client went away, or sent something that isn't a frame of JSON.
        } finally {
            this.clients.remove(client);
        }
    }

    private JsonObject answer(JsonObject command) {
        String cmd = command.get("cmd").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", cmd);
        reply.add("nonce", command.get("nonce"));
        if ("SET_ACTIVITY".equals(cmd)) {
            JsonObject activity = command.getAsJsonObject("args").getAsJsonObject("activity");
            this.activities.add(activity);
            System.out.println("Discord activity: " + activity);
            reply.add("data", activity);
        } else {
            // Other commands get empty data, where the app answers unknown ones with an ERROR
            // event.
            reply.add("data", new JsonObject());
        }
        return reply;
    }

    private static Frame receive(SocketChannel client) throws IOException {
        ByteBuffer header = fill(client, ByteBuffer.allocate(8));
        int op = header.getInt();
        ByteBuffer body = fill(client, ByteBuffer.allocate(header.getInt()));
        return new Frame(op, JsonParser.parseString(StandardCharsets.UTF_8.decode(body).toString()).getAsJsonObject());
    }

    private static ByteBuffer fill(SocketChannel client, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) throw new EOFException();
        }
        return buffer.flip().order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void send(SocketChannel client, int op, JsonObject body) throws IOException {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(op).putInt(json.length).put(json).flip();
        while (frame.hasRemaining()) client.write(frame);
    }
}
