package ru.zensanex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.zensanex.TestGame.CLIENT;
import static ru.zensanex.TestGame.SIGNALING;
import static ru.zensanex.TestGame.click;
import static ru.zensanex.TestGame.screen;
import static ru.zensanex.TestGame.shown;
import static ru.zensanex.TestGame.tickUntil;
import static ru.zensanex.TestGame.type;
import static ru.zensanex.TestGame.widget;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3521;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.zensanex.TestGame;
import ru.zensanex.network.P2PManager;
import ru.zensanex.network.SignalingClient;

class JoinTest {
    private static final String OLDER = "ABCD-EFGH";
    private static final String NEWER = "JKLM-NPQR";
    private final List<SignalingClient.CreatedRoom> posted = new ArrayList<>();
    private class_1132 server;
    private SignalingClient.CreatedRoom room;
    private String clipboard;

    @BeforeEach
    void hostRoom() {
        clipboard = CLIENT.field_1774.method_1460();
        CLIENT.field_1774.method_1455("");
        server = new class_1132("Host", class_1934.field_9215, false);
        server.start();
        assertTrue(server.method_3763(class_1934.field_9215, false, class_3521.method_15302()));
        room = SignalingClient.createRoom(server.method_3756(), 1).join();
        P2PManager.host(room, server.method_3756(), 1, state -> { });
    }

    @AfterEach
    void leave() {
        TestGame.restore();
        server.stop();
        posted.forEach(created -> SignalingClient.closeRoom(created.code(), created.token()).join());
        List.of(OLDER, NEWER, room.code()).forEach(PeerlessRoomHistory::removeRoom);
        CLIENT.field_1774.method_1455(clipboard);
    }

    private static void openJoinScreen() {
        CLIENT.method_1507(null);
        click("Multiplayer");
        click("Peerless");
    }

    @Test
    void joinsTypedCodeFromMultiplayerScreen() {
        openJoinScreen();
        type(room.code());
        click("Join");
        tickUntil("joining the host's world", () -> CLIENT.field_1687 != null && P2PManager.isGuestConnected());
        assertTrue(server.method_3760().method_14571().stream().anyMatch(p -> p.method_7334().getName().equals("Alice")));

        CLIENT.disconnect();
        openJoinScreen();
        assertTrue(shown().contains(room.code()));
    }

    @Test
    void recentRoomsFavouriteRemoveAndQuickJoin() throws Exception {
        PeerlessRoomHistory.recordRoom(OLDER, "Peerless Room");
        PeerlessRoomHistory.recordRoom(NEWER, "Peerless Room");
        openJoinScreen();
        assertShownInOrder(NEWER, OLDER);

        class_437 screen = screen();
        tickUntil("a click on the star", () -> {
            class_339 code = widget(OLDER);
            return screen.method_25402(code.method_46426() - 12, code.method_46427() + code.method_25364() / 2.0, 0);
        });
        assertShownInOrder(OLDER, NEWER);
        assertTrue(shown().contains("★"));

        click("✖");
        assertFalse(shown().contains(OLDER));
        assertFalse(Files.readString(CLIENT.field_1697.toPath().resolve("config/peerless-rooms.json")).contains(OLDER));

        click(NEWER);
        tickUntil("the quick join to fail", () -> shown().contains("Room not found or closed"));
        assertEquals(NEWER, ((class_342) widget("Room code")).method_1882());
    }

    @Test
    void scrollingHistoryKeepsPendingJoinCancellable() throws Exception {
        List.of(OLDER, NEWER, room.code()).forEach(code -> PeerlessRoomHistory.recordRoom(code, "Peerless Room"));
        try (ServerSocket silent = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            TestGame.useSignaling(silent.getLocalPort());
            openJoinScreen();
            type(room.code());
            click("Join");
            assertTrue(screen().method_25401(0, 0, -1));
            click("Cancel");
            assertTrue(shown().contains("Connection cancelled"));
            assertTrue(widget("Join").field_22763);
        }
    }

    @Test
    void joinErrorsShowTheirMessage() throws Exception {
        openJoinScreen();
        String mod = SignalingClient.currentModVersion();
        attempt("ABC", "That is not a valid room code");
        String full = post(7, "1.20.1", mod);
        SignalingClient.findRoom(full).join();
        attempt(full, "The room is full");
        attempt(post(8, "1.20.1", mod), "The room has reached its player limit");
        attempt(post(1, "1.19.4", mod), "The host plays Minecraft 1.19.4");
        attempt(post(1, "1.20.1", "0.0.1"), "The host uses Peerless 0.0.1");
    }

    private static void assertShownInOrder(String first, String second) {
        String texts = shown();
        assertTrue(texts.contains(first) && texts.indexOf(first) < texts.indexOf(second), texts);
    }

    private static void attempt(String code, String message) {
        ((class_342) widget("Room code")).method_1852(code);
        click("Join");
        tickUntil(message, () -> shown().contains(message));
    }

    private String post(int players, String minecraftVersion, String modVersion) throws Exception {
        Gson gson = new Gson();
        String body = gson.toJson(Map.of("port", server.method_3756(), "players", players,
                "minecraftVersion", minecraftVersion, "modVersion", modVersion));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + SIGNALING.httpPort() + "/rooms"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        String answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        SignalingClient.CreatedRoom created = gson.fromJson(answer, SignalingClient.CreatedRoom.class);
        posted.add(created);
        return created.code();
    }
}
