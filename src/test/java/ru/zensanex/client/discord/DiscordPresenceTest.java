package ru.zensanex.client.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ru.zensanex.TestGame.CLIENT;
import static ru.zensanex.TestGame.click;
import static ru.zensanex.TestGame.tickUntil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_433;
import ru.zensanex.TestGame;
import standin.discord.DiscordStandIn;

class DiscordPresenceTest {
    private final DiscordStandIn discord = new DiscordStandIn(Path.of("target", "ipc"));

    @BeforeEach
    void startPresence() throws IOException {
        CLIENT.method_1507(null);
        discord.start();
        System.setProperty("zensanex.discord.appId", "1");
        DiscordRpcClient.getInstance().start();
    }

    @AfterEach
    void leave() throws IOException {
        TestGame.restore();
        discord.stop();
        DiscordRpcClient.getInstance().updatePresence("gone", "", false);
        System.clearProperty("zensanex.discord.appId");
    }

    @Test
    void presenceFollowsMenuSingleplayerAndHostedRoom() throws IOException {
        CLIENT.method_1507(null);
        assertFalse(latest("In Main Menu").has("timestamps"));
        CLIENT.startSingleplayer();
        assertEquals("Exploring world", latest("Singleplayer").get("state").getAsString());
        CLIENT.method_1507(new class_433(true));
        click("Peerless");
        click("Create Room");
        JsonObject hosting = latest("Hosting Room (1/8)");
        assertEquals("[1,8]", hosting.getAsJsonObject("party").get("size").toString());
        tickUntil("the next second", () -> System.currentTimeMillis() / 1000 > start(hosting));
        try (Socket bob = new Socket(InetAddress.getLoopbackAddress(), CLIENT.method_1576().method_3756())) {
            bob.getOutputStream().write("HELLO Bob\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(start(hosting), start(latest("Hosting Room (2/8)")));
            int[] ticks = {0};
            tickUntil("another presence period", () -> ++ticks[0] > 20);
        }
        for (String details : List.of("In Main Menu", "Singleplayer", "Hosting Room (1/8)", "Hosting Room (2/8)")) {
            assertEquals(1, discord.activities().stream()
                    .filter(activity -> details.equals(activity.get("details").getAsString())).count(), details);
        }
    }

    private JsonObject latest(String details) {
        tickUntil(details, () -> !discord.activities().isEmpty()
                && details.equals(last().get("details").getAsString()));
        return last();
    }

    private JsonObject last() {
        List<JsonObject> activities = discord.activities();
        return activities.get(activities.size() - 1);
    }

    private static long start(JsonObject activity) {
        return activity.getAsJsonObject("timestamps").get("start").getAsLong();
    }
}
