package ru.zensanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.LongUnaryOperator;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class P2PCommandsTest {
    private static class_1132 SERVER;
    private int result;

    @BeforeAll
    static void startAndStop() {
        SERVER = new class_1132(TestGame.CLIENT.playerName, class_1934.field_9215, false);
        SERVER.start();
        SERVER.stop();
        long[] seen = SERVER.field_4573.clone();
        long[] quietSince = {System.currentTimeMillis()};
        TestGame.tickUntil("the server thread to stop", () -> {
            if (!Arrays.equals(seen, SERVER.field_4573)) {
                System.arraycopy(SERVER.field_4573, 0, seen, 0, seen.length);
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 200;
        });
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    private String p2ptps(LongUnaryOperator nanosAt) {
        for (int i = 0; i < SERVER.field_4573.length; i++) {
            SERVER.field_4573[i] = nanosAt.applyAsLong(i);
        }
        class_2168 source = new class_2168(SERVER, new class_3222(class_1132.offlineProfile("Alice"), class_1934.field_9215));
        result = SERVER.method_3734().run(source, "/p2ptps");
        String text = source.feedback.get(0).getString();
        assertTrue(text.matches(".* \\| P2P buffer: \\d+\\.\\d\\d MiB \\| bridges: \\d+"), text);
        return text.split(" \\| P2P")[0];
    }

    @Test
    void reportsTpsAndReturnsItRounded() {
        assertEquals("TPS: 12.5 / 20.0 | MSPT: 80.0 (P95 80.0)", p2ptps(i -> 80_000_000L));
        assertEquals(13, result);
    }

    @Test
    void capsAtTwentyTakesP95AndTreatsNonPositiveAsFullSpeed() {
        assertEquals("TPS: 20.0 / 20.0 | MSPT: 49.5 (P95 94.0)",
                p2ptps(i -> (99 - i) * 1_000_000L));
        assertEquals(20, result);
        assertEquals(99_000_000L, SERVER.field_4573[0]);
        assertEquals("TPS: 20.0 / 20.0 | MSPT: -1.0 (P95 -1.0)", p2ptps(i -> -1_000_000L));
        assertEquals(20, result);
    }
}
