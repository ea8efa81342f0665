// Stand-in for the signaling server: rooms kept in memory over HTTP + JSON, and a plain TCP relay.
package standin.signaling;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * HTTP: {@code POST /rooms}, {@code /rooms/{code}/join|leave|close|keepalive}; errors are 4xx with
 * {@code {"error": word}}. Relay: a client sends {@code GUEST|HOST <code> <guestToken>\n}; a
 * guest waits until the host connects for its reservation, then both get {@code OK\n} and bytes
 * are copied both ways until either side closes.
 */
public final class SignalingServer {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int ROOM_SIZE = 8;
    private static final Gson GSON = new Gson();

    private final SecureRandom random = new SecureRandom();
    // Keyed by the code without its separator; guarded by this.
    private final Map<String, Room> rooms = new HashMap<>();
    private final HttpServer http;
    private final ServerSocket relay;

    private static final class Room {
        final String code;
        final String token = UUID.randomUUID().toString();
        final String host;
        final Request request;
        int players;
        final Set<String> reservations = new HashSet<>();
        /** Guests connected to the relay, by reservation, until their host connects. */
        final Map<String, Socket> waiting = new HashMap<>();

        Room(String code, String host, Request request) {
            this.code = code;
            this.host = host;
            this.request = request;
            this.players = request.players;
        }
    }

    /** Every request body: the fields an endpoint does not use stay unset. */
    private static final class Request {
        int port;
        int players;
        String minecraftVersion;
        String modVersion;
        String token;
    }

    private record Joined(String code, String token, String host, int port, int relayPort,
                          String minecraftVersion, String modVersion) {
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String error) {
            super(error, null, false, false);
            this.status = status;
        }
    }

    public SignalingServer(int httpPort, int relayPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/rooms", this::handle);
        relay = new ServerSocket(relayPort, 50, loopback);
    }

    public static void main(String[] args) throws IOException {
        SignalingServer server = new SignalingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                args.length > 1 ? Integer.parseInt(args[1]) : 8788);
        server.start();
        System.out.println("signaling on 127.0.0.1:" + server.httpPort() + ", relay on 127.0.0.1:" + server.relayPort());
    }

    public void start() {
        http.start();
        spawn(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket socket = relay.accept();
                    spawn(() -> serveRelay(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public void stop() {
        http.stop(0);
        closeQuietly(relay);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Request request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Request.class);
            if (request == null) {
                request = new Request();
            }
            String host = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                if (path.length == 2) {
                    answer = create(host, request);
                } else if (path.length == 4) {
                    answer = act(path[2], path[3], request);
                } else {
                    throw new Refusal(404, "not_found");
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = Map.of("error", refusal.getMessage());
        } catch (RuntimeException badRequest) {
            status = 400;
            answer = Map.of("error", "bad_request");
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object create(String host, Request request) {
        String code;
        do {
            StringBuilder chars = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                chars.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            code = chars.substring(0, 4) + "-" + chars.substring(4);
        } while (rooms.containsKey(key(code)));
        Room room = new Room(code, host, request);
        rooms.put(key(code), room);
        System.out.println("room " + code + " created for " + host + ":" + request.port + " (" + request.players + " players)");
        return Map.of("code", code, "token", room.token);
    }

    private Object act(String code, String action, Request request) {
        Room room = rooms.get(key(code));
        if (room == null) {
            throw new Refusal(404, "room_not_found");
        }
        if (action.equals("join")) {
            if (room.players >= ROOM_SIZE) {
                throw new Refusal(409, "room_capacity_reached");
            }
            if (room.players + room.reservations.size() >= ROOM_SIZE) {
                throw new Refusal(409, "room_full");
            }
            String guestToken = UUID.randomUUID().toString();
            room.reservations.add(guestToken);
            System.out.println("room " + room.code + " reserved a guest place (" + room.reservations.size() + " reserved)");
            return new Joined(room.code, guestToken, room.host, room.request.port, relayPort(),
                    room.request.minecraftVersion, room.request.modVersion);
        }
        if (action.equals("leave")) {
            if (room.reservations.remove(request.token)) {
                closeQuietly(room.waiting.remove(request.token));
                System.out.println("room " + room.code + " released a guest place (" + room.reservations.size() + " reserved)");
            }
            return Map.of();
        }
        if (!room.token.equals(request.token)) {
            throw new Refusal(403, "forbidden");
        }
        if (action.equals("close")) {
            rooms.remove(key(code));
            room.waiting.values().forEach(SignalingServer::closeQuietly);
            System.out.println("room " + room.code + " closed");
            return Map.of();
        }
        if (action.equals("keepalive")) {
            room.players = request.players;
            return Map.of("waiting", new ArrayList<>(room.waiting.keySet()), "relayPort", relayPort());
        }
        throw new Refusal(404, "not_found");
    }

    private void serveRelay(Socket socket) {
        try {
            String[] hello = readLine(socket.getInputStream()).split(" ");
            Socket guest;
            synchronized (this) {
                Room room = hello.length == 3 ? rooms.get(key(hello[1])) : null;
                String reservation = hello.length == 3 ? hello[2] : "";
                if (room == null) {
                    refuse(socket, "room_not_found");
                    return;
                }
                if (hello[0].equals("GUEST") && room.reservations.contains(reservation)
                        && !room.waiting.containsKey(reservation)) {
                    room.waiting.put(reservation, socket);
                    return;
                }
                guest = hello[0].equals("HOST") ? room.waiting.remove(reservation) : null;
                if (guest == null) {
                    refuse(socket, "forbidden");
                    return;
                }
                System.out.println("relay paired a guest with the host of room " + room.code);
            }
            byte[] ok = "OK\n".getBytes(StandardCharsets.UTF_8);
            guest.getOutputStream().write(ok);
            socket.getOutputStream().write(ok);
            spawn(() -> copy(guest, socket));
            spawn(() -> copy(socket, guest));
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    private static void refuse(Socket socket, String error) throws IOException {
        socket.getOutputStream().write(("ERR " + error + "\n").getBytes(StandardCharsets.UTF_8));
        socket.close();
    }

    /** One line, read byte by byte so nothing after it is consumed. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n' && line.length() < 200; b = in.read()) {
            line.append((char) b);
        }
        return line.toString();
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // Either side closing ends the pairing below.
        }
        closeQuietly(from);
        closeQuietly(to);
    }

    private static String key(String code) {
        return code.replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static void spawn(Runnable task) {
        Thread thread = new Thread(task, "signaling-relay");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
