package ru.zensanex.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.zensanex.TestGame.CLIENT;
import static ru.zensanex.TestGame.click;
import static ru.zensanex.TestGame.shown;
import static ru.zensanex.TestGame.tickUntil;
import static ru.zensanex.TestGame.widget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_3324;
import net.minecraft.class_342;
import net.minecraft.class_3521;
import net.minecraft.class_433;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.zensanex.TestGame;
import ru.zensanex.network.RoomCode;
import ru.zensanex.network.SignalingClient;

class HostTest {
    private static final Path CONFIG = CLIENT.field_1697.toPath().resolve("config").resolve("peerless.json");

    @BeforeEach
    void enterWorld() {
        CLIENT.startSingleplayer();
    }

    @AfterEach
    void leaveWorld() throws IOException {
        TestGame.restore();
        Files.deleteIfExists(CONFIG);
    }

    private static void openHostScreen() {
        CLIENT.method_1507(new class_433(true));
        click("Peerless: Host World");
    }

    private static String text() {
        return shown().replace('\n', ' ');
    }

    private static String lastChat() {
        var messages = CLIENT.field_1705.method_1743().messages;
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void pauseMenuOpensHostScreenInsteadOfLan() {
        CLIENT.method_1507(new class_433(true));
        assertFalse(shown().contains("Open to LAN"));
        click("Peerless: Host World");
        assertTrue(shown().contains("Host with Peerless"));
    }

    @Test
    void createRoomPublishesWorldAndCopyCodeCopiesIt() {
        openHostScreen();
        click("Create Room");
        tickUntil("the room status", () -> text().contains("guest slots left"));
        class_1132 server = CLIENT.method_1576();
        assertTrue(server.method_3860());
        String code = TestGame.screen().method_25396().stream().filter(class_342.class::isInstance)
                .map(field -> ((class_342) field).method_1882()).findFirst().orElseThrow();
        assertTrue(RoomCode.isValid(RoomCode.normalize(code)) && code.equals(RoomCode.format(code)), code);
        assertTrue(text().contains("Room " + code + " is open: 7 guest slots left"));
        SignalingClient.RoomInfo room = SignalingClient.findRoom(code).join();
        SignalingClient.leaveRoom(room.code(), room.token()).join();
        assertEquals(server.method_3756(), room.port());
        CLIENT.field_1774.method_1455("");
        click("Copy Code");
        assertEquals(code, CLIENT.field_1774.method_1460());
        assertEquals("Room code " + code + " copied to the clipboard", lastChat());
    }

    @Test
    void applyInPublishedWorldSetsCommandsAndWhitelistLive() throws IOException {
        class_1132 server = CLIENT.method_1576();
        assertTrue(server.method_3763(class_1934.field_9215, false, class_3521.method_15302()));
        try (Socket bob = new Socket("127.0.0.1", server.method_3756())) {
            bob.getOutputStream().write("HELLO Bob\n".getBytes(UTF_8));
            assertEquals("OK", new BufferedReader(new InputStreamReader(bob.getInputStream(), UTF_8)).readLine());
            openHostScreen();
            click("Host Settings");
            assertFalse(widget("Game Mode").field_22763);
            assertFalse(widget("Authentication").field_22763);
            click("Allow Commands: OFF");
            click("Whitelist: OFF");
            click("Apply");
            assertEquals("Host settings applied", lastChat());
            class_3324 players = server.method_3760();
            tickUntil("the whitelist", players::method_14614);
            assertTrue(players.method_14579());
            assertTrue(players.method_14590().method_14653(class_1132.offlineProfile("Bob")));
        }
    }

    @Test
    void authenticationChoiceIsSavedAndReadForNewWorld() throws IOException {
        openHostScreen();
        click("Host Settings");
        click("Authentication: Online");
        assertTrue(Files.readString(CONFIG).contains("\"OFFLINE\""));
        Files.writeString(CONFIG, "{\"authenticationMode\":\"OFFLINE_UUID_FIXER\"}");
        CLIENT.disconnect();
        CLIENT.startSingleplayer();
        openHostScreen();
        click("Host Settings");
        assertTrue(shown().contains("Authentication: " + class_2561.method_43471("zensanex.auth_offline_uuid_fixer").getString()));
    }
}
