/*
 * Holds at most one host session and one guest session in static volatile fields, which are
 * swapped only under the class lock; each session owns the closeables that end() releases. Hosting
 * starts a keep-alive thread that sends the player count every second and opens a relay bridge for
 * each newly waiting guest token. Joining starts a thread that connects directly or through the
 * relay, opens a loopback proxy, hands its port to onLocalPort and bridges the accepted connection
 * upstream. Because callers pass the session they hold, a thread from a replaced session can end
 * only its own session, never the current one.
 */
package ru.zensanex.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import ru.zensanex.ZensaNexMod;

/**
 * The P2P sessions of this client: at most one hosted room and one guest session.
 *
 * <p>A guest first tries the host's LAN port directly, then the signaling server's relay. The
 * host learns about guests waiting at the relay from its keep-alive and connects them to its LAN
 * port. States are reported as plain words (see ZensaNexScreen.updateP2PStatus).
 */
public final class P2PManager {
    /** Players a room holds, the host included. */
    public static final int ROOM_SIZE = 8;
    /**
     * Also the pause after a failed keep-alive, so a failing signaling server is polled once a
     * second.
     */
    private static final long KEEP_ALIVE_PERIOD_MS = 1000L;
    /**
     * Used for the direct, LAN and relay connects.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    /**
     * Applies only while waiting for the relay's answer line; it is reset afterwards so the
     * bridged stream may stay idle.
     */
    private static final int RELAY_ANSWER_TIMEOUT_MS = 15000;
    /**
     * Shared completed future, returned when there is no reservation to give back.
     */
    private static final CompletableFuture<Void> DONE = CompletableFuture.completedFuture(null);
    /**
     * Ids start at 1, so an id of 0 matches no session.
     */
    private static final AtomicLong LAST_GUEST_ID = new AtomicLong();

    // Changed only while holding the P2PManager class lock.
    private static volatile HostSession host;
    private static volatile GuestSession guest;

    private P2PManager() {
    }

    /** The sockets, proxy and bridges of one session, all closed when it ends. */
    private static class Session {
        final String code;
        final Consumer<String> onState;
        private final List<Closeable> resources = new ArrayList<>();
        /**
         * Set once by end() and never reset.
         */
        private boolean ended;

        Session(String code, Consumer<String> onState) {
            this.code = code;
            this.onState = onState;
        }

        /** Keeps the resource until the session ends; closes it at once if it already has. */
        <T extends Closeable> T track(T resource) {
            // The check and the add happen under the same lock that end() takes, so each resource
            // either lands in the list end() closes or is closed right here.
            synchronized (this) {
                if (!ended) {
                    resources.add(resource);
                    return resource;
                }
            }
            // Still returned, so the caller continues and fails on the closed resource.
            Bridge.closeQuietly(resource);
            return resource;
        }

        synchronized boolean ended() {
            return ended;
        }

        void end() {
            List<Closeable> open;
            synchronized (this) {
                ended = true;
                // Copied under the lock and closed outside it, so a slow close does not block
                // track() or ended().
                open = new ArrayList<>(resources);
                resources.clear();
            }
            open.forEach(Bridge::closeQuietly);
        }

        void report(String state) {
            // States are dropped once the session has ended, so threads of a replaced session stay
            // silent.
            if (!ended()) {
                onState.accept(state);
            }
        }
    }

    private static final class HostSession extends Session {
        final String token;
        final int port;
        /**
         * Volatile because it is written by the caller's thread and read by the keep-alive thread.
         */
        volatile int players;

        HostSession(SignalingClient.CreatedRoom room, int port, int players, Consumer<String> onState) {
            super(room.code(), onState);
            this.token = room.token();
            this.port = port;
            this.players = players;
        }
    }

    private static final class GuestSession extends Session {
        final long id = LAST_GUEST_ID.incrementAndGet();
        final SignalingClient.RoomInfo room;
        final IntConsumer onLocalPort;
        // Minecraft's connection reached the proxy, and later its login completed.
        volatile boolean bridged;
        volatile boolean minecraftJoined;
        // Guarded by the P2PManager class lock.
        boolean reservationHeld = true;

        GuestSession(SignalingClient.RoomInfo room, IntConsumer onLocalPort, Consumer<String> onState) {
            super(room.code(), onState);
            this.room = room;
            this.onLocalPort = onLocalPort;
        }
    }

    public static void host(SignalingClient.CreatedRoom room, int port, int onlinePlayers, Consumer<String> onState) {
        // Any previous host is ended, and its room closed, before the new session is published.
        closeHost();
        HostSession session = new HostSession(room, port, onlinePlayers, onState);
        synchronized (P2PManager.class) {
            host = session;
        }
        session.report("waiting");
        Bridge.spawn("peerless-keepalive", () -> keepAlive(session));
    }

    public static String hostRoomCode() {
        HostSession session = host;
        return session == null ? null : session.code;
    }

    public static void updateHostPlayerCount(int players) {
        HostSession session = host;
        // Reports capacity only when the count actually changes.
        if (session != null && session.players != players) {
            session.players = players;
            session.report("capacity");
        }
    }

    public static int hostRemainingGuestSlots() {
        HostSession session = host;
        // With ROOM_SIZE 8 and 3 players this gives 5; with 10 players it gives 0 instead of -3.
        return session == null ? 0 : Math.max(0, ROOM_SIZE - session.players);
    }

    public static void closeHost() {
        HostSession session = host;
        // Only the caller that removed the current session closes the room; a null or already
        // replaced session does nothing.
        if (endHost(session)) {
            SignalingClient.closeRoom(session.code, session.token).exceptionally(error -> {
                ZensaNexMod.LOGGER.debug("Could not close signaling room", error);
                return null;
            });
        }
    }

    private static boolean endHost(HostSession session) {
        synchronized (P2PManager.class) {
            // The identity check lets a stale thread end only its own session, never a newer one.
            if (session == null || host != session) {
                return false;
            }
            host = null;
        }
        session.end();
        return true;
    }

    private static void keepAlive(HostSession session) {
        boolean degraded = false;
        // Tokens already handed to a relay thread, kept for the whole loop so a token listed again
        // in later answers is not bridged twice.
        Set<String> relayedGuests = new HashSet<>();
        while (!session.ended()) {
            try {
                SignalingClient.KeepAliveAnswer answer =
                        SignalingClient.keepAliveAnswer(session.code, session.token, session.players).join();
                if (degraded) {
                    degraded = false;
                    session.report("recovered");
                }
                for (String guestToken : answer.waiting()) {
                    if (relayedGuests.add(guestToken)) {
                        // Each new guest gets its own thread, so a slow relay handshake does not
                        // delay the keep-alive.
                        Bridge.spawn("peerless-relay", () -> openRelay(session, answer.relayPort(), guestToken));
                    }
                }
            } catch (CompletionException failure) {
                if ("room_not_found".equals(SignalingClient.errorCode(failure))) {
                    if (endHost(session)) {
                        // Called directly because endHost has already ended the session, and
                        // report would drop the state.
                        session.onState.accept("room_closed");
                    }
                    return;
                }
                // Degraded is reported once per outage; the next successful keep-alive reports
                // recovered.
                if (!degraded) {
                    degraded = true;
                    ZensaNexMod.LOGGER.warn("P2P keep-alive failed: {}", String.valueOf(failure.getCause()));
                    session.report("degraded");
                }
            }
            try {
                Thread.sleep(KEEP_ALIVE_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void openRelay(HostSession session, int relayPort, String guestToken) {
        // Tracked before use, so ending the host closes these sockets even in the middle of a
        // connect.
        Socket relay = session.track(new Socket());
        Socket lan = session.track(new Socket());
        try {
            // The hello line is HOST, then the room code, then the guest's token.
            if ("OK".equals(relayHandshake(relay, relayPort, "HOST " + session.code + " " + guestToken))) {
                lan.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), session.port), CONNECT_TIMEOUT_MS);
                session.track(new Bridge(relay, lan));
                session.report("connected_relay");
                return;
            }
        } catch (IOException e) {
            ZensaNexMod.LOGGER.warn("P2P could not bridge a relayed guest", e);
        }
        // Reached on an answer other than OK or on a failure; both sockets are closed even though
        // they are tracked.
        Bridge.closeQuietly(relay);
        Bridge.closeQuietly(lan);
    }

    /** Connects to the relay, names the room and reservation, and returns the relay's answer line. */
    private static String relayHandshake(Socket relay, int relayPort, String hello) throws IOException {
        relay.connect(new InetSocketAddress(SignalingClient.relayHost(), relayPort), CONNECT_TIMEOUT_MS);
        relay.setSoTimeout(RELAY_ANSWER_TIMEOUT_MS);
        relay.getOutputStream().write((hello + "\n").getBytes(StandardCharsets.UTF_8));
        // Read byte by byte: whatever follows the line belongs to the bridge.
        InputStream in = relay.getInputStream();
        StringBuilder answer = new StringBuilder();
        // Stops at the newline or at end of stream and leaves the newline out; each byte becomes
        // one char.
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            answer.append((char) b);
        }
        // Zero means no read timeout once the bridge takes over.
        relay.setSoTimeout(0);
        return answer.toString();
    }

    /** Starts a guest session in the background, replacing any previous one, and returns its id. */
    public static long join(SignalingClient.RoomInfo room, IntConsumer onLocalPort, Consumer<String> onState) {
        // Ends the previous guest, and gives back any reservation it still held, before the new
        // session becomes current.
        releaseGuest();
        GuestSession session = new GuestSession(room, onLocalPort, onState);
        synchronized (P2PManager.class) {
            guest = session;
        }
        Bridge.spawn("peerless-guest", () -> connectGuest(session));
        return session.id;
    }

    private static void connectGuest(GuestSession session) {
        session.report("negotiating");
        SignalingClient.RoomInfo room = session.room;
        Socket upstream = session.track(new Socket());
        String connectedState = "connected";
        try {
            try {
                // An unusable address or port can throw IllegalArgumentException, which also falls
                // back to the relay.
                upstream.connect(new InetSocketAddress(room.host(), room.port()), CONNECT_TIMEOUT_MS);
            } catch (IOException | IllegalArgumentException direct) {
                Bridge.closeQuietly(upstream);
                session.report("retrying");
                // The relay path reports connected_relay instead of connected.
                connectedState = "connected_relay";
                upstream = session.track(new Socket());
                String answer = relayHandshake(upstream, room.relayPort(), "GUEST " + room.code() + " " + room.token());
                if (!"OK".equals(answer)) {
                    // The answer ERR room_not_found becomes room_closed; any other answer besides
                    // OK becomes failed.
                    finishGuest(session, "ERR room_not_found".equals(answer) ? "room_closed" : "failed");
                    return;
                }
            }
            // Port 0 picks a free port; the backlog is 1 and the socket listens on loopback only.
            ServerSocket proxy = session.track(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
            // If the session was released while connecting, track has already closed the proxy,
            // and no port is handed out.
            if (session.ended()) {
                return;
            }
            // The port is handed over before the connected state is reported.
            session.onLocalPort.accept(proxy.getLocalPort());
            session.report(connectedState);
            // Blocks until Minecraft connects; ending the session closes the proxy, and the
            // IOException that follows goes to finishGuest, which then does nothing.
            Socket minecraft = session.track(proxy.accept());
            // Only one connection is ever accepted.
            proxy.close();
            // Marked before the bridge starts, so a login that completes at once finds it set.
            session.bridged = true;
            session.track(new Bridge(minecraft, upstream));
        } catch (IOException e) {
            // Also reached when the session is released while connecting; then nothing is reported.
            finishGuest(session, "failed");
        }
    }

    /** Ends a session that is still current and reports its last state. */
    private static void finishGuest(GuestSession session, String state) {
        if (endGuest(session) != null) {
            session.onState.accept(state);
        }
    }

    /**
     * Ends the session if it is the current one and gives back a reservation it still holds;
     * null when it was not current.
     */
    private static CompletableFuture<Void> endGuest(GuestSession session) {
        boolean held;
        synchronized (P2PManager.class) {
            if (session == null || guest != session) {
                return null;
            }
            guest = null;
            // Read and cleared under the lock, so only one caller gives the reservation back.
            held = session.reservationHeld;
            session.reservationHeld = false;
        }
        session.end();
        return held ? giveBack(session.room) : DONE;
    }

    private static CompletableFuture<Void> giveBack(SignalingClient.RoomInfo room) {
        // A failure is logged and swallowed, so the returned future always completes normally.
        return SignalingClient.leaveRoom(room.code(), room.token()).exceptionally(error -> {
            ZensaNexMod.LOGGER.debug("Could not release guest reservation", error);
            return null;
        });
    }

    public static boolean isGuestSessionCurrent(long id) {
        GuestSession session = guest;
        return session != null && session.id == id;
    }

    public static boolean isNegotiating() {
        GuestSession session = guest;
        // True from join until markGuestMinecraftConnected, including the time the bridge already
        // runs.
        return session != null && !session.minecraftJoined;
    }

    public static boolean isGuestConnected() {
        GuestSession session = guest;
        return session != null && session.minecraftJoined;
    }

    /** Minecraft joined through the proxy: the guest now counts as a player, not a reservation. */
    public static void markGuestMinecraftConnected() {
        GuestSession session;
        synchronized (P2PManager.class) {
            session = guest;
            // Returns when there is no guest, when the proxy has not yet accepted, or when already
            // marked, so repeated calls give the reservation back only once.
            if (session == null || !session.bridged || session.minecraftJoined) {
                return;
            }
            session.minecraftJoined = true;
            session.reservationHeld = false;
        }
        // Sent outside the lock; the result is ignored.
        giveBack(session.room);
    }

    public static void releaseGuest(long id) {
        GuestSession session = guest;
        // Releasing by id leaves a newer session alone.
        if (session != null && session.id == id) {
            endGuest(session);
        }
    }

    public static CompletableFuture<Void> releaseGuest() {
        // Null from endGuest means there was no current guest, so the caller gets a completed
        // future.
        CompletableFuture<Void> released = endGuest(guest);
        return released != null ? released : DONE;
    }

    public static void releaseConnectedGuest() {
        GuestSession session = guest;
        // Ends the guest only after Minecraft has joined; a session still negotiating is left
        // running.
        if (session != null && session.minecraftJoined) {
            endGuest(session);
        }
    }
}
