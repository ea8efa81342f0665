package ru.zensanex.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.zensanex.TestGame.tickUntil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_3521;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.zensanex.TestGame;

class P2PManagerTest {
    private final List<String> hostStates = new CopyOnWriteArrayList<>();
    private class_1132 server;
    private SignalingClient.CreatedRoom room;

    @BeforeEach
    void host() {
        TestGame.useSignaling(TestGame.SIGNALING.httpPort());
        server = new class_1132("Host", class_1934.field_9215, false);
        server.start();
        assertTrue(server.method_3763(class_1934.field_9215, false, class_3521.method_15302()));
        room = SignalingClient.createRoom(server.method_3756(), 1).join();
        P2PManager.host(room, server.method_3756(), 1, hostStates::add);
    }

    @AfterEach
    void cleanUp() {
        TestGame.restore();
        server.stop();
    }

    private String p2ptps() {
        class_2168 source = new class_2168(server, server.method_3760().method_14571().get(0));
        server.method_3734().run(source, "p2ptps");
        return source.feedback.get(0).getString();
    }

    @Test
    void guestReachesHostThroughRelayAndBridgesAreReleased() throws Exception {
        SignalingClient.RoomInfo found = SignalingClient.findRoom(room.code()).join();
        SignalingClient.RoomInfo unreachable = new SignalingClient.RoomInfo(found.code(), found.token(), found.host(),
                class_3521.method_15302(), found.relayPort(), found.minecraftVersion(), found.modVersion());
        List<String> states = new CopyOnWriteArrayList<>();
        CompletableFuture<Integer> localPort = new CompletableFuture<>();
        P2PManager.join(unreachable, localPort::complete, states::add);

        try (Socket player = new Socket(InetAddress.getLoopbackAddress(), localPort.get(10, TimeUnit.SECONDS))) {
            player.setSoTimeout(10_000);
            player.getOutputStream().write("HELLO Bob\n".getBytes(UTF_8));
            assertEquals("OK", new BufferedReader(new InputStreamReader(player.getInputStream(), UTF_8)).readLine());
            assertTrue(server.method_3760().method_14571().stream().anyMatch(p -> p.method_7334().getName().equals("Bob")));
            assertEquals(List.of("negotiating", "retrying", "connected_relay"), states);
            tickUntil("the host to bridge the relay", () -> hostStates.contains("connected_relay"));
            assertTrue(p2ptps().endsWith("bridges: 2"), p2ptps());

            P2PManager.releaseGuest().join();
            P2PManager.closeHost();
            tickUntil("the bridges to close", () -> p2ptps().endsWith("bridges: 0"));
        }
    }

    @Test
    void keepAliveReportsDegradedRecoveredAndRoomClosed() {
        TestGame.useSignaling(class_3521.method_15302());
        tickUntil("degraded", () -> hostStates.contains("degraded"));
        TestGame.useSignaling(TestGame.SIGNALING.httpPort());
        tickUntil("recovered", () -> hostStates.contains("recovered"));
        SignalingClient.closeRoom(room.code(), room.token()).join();
        tickUntil("room_closed", () -> hostStates.contains("room_closed"));
        assertNull(P2PManager.hostRoomCode());
        assertEquals(List.of("waiting", "degraded", "recovered", "room_closed"), hostStates);
    }
}
