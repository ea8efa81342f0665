package ru.zensanex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;

import ru.zensanex.auth.PeerlessAuthentication;
import ru.zensanex.client.ZensaNexClient;
import ru.zensanex.network.P2PManager;
import standin.signaling.SignalingServer;

/**
 * One game for all tests, joined as the program joins it: the mod's entrypoints over the stand-in
 * client (game directory target/test-game), and the signaling replacement on free ports.
 */
public final class TestGame {
    public static final class_310 CLIENT;
    public static final SignalingServer SIGNALING;

    static {
        try {
            Path dir = Path.of("target", "test-game");
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            CLIENT = new class_310(dir.toFile(), "Alice");
            SIGNALING = new SignalingServer(0, 0);
            SIGNALING.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        useSignaling(SIGNALING.httpPort());
        new ZensaNexMod().onInitialize();
        new ZensaNexClient().onInitializeClient();
        CLIENT.method_1507(null);
    }

    private TestGame() {
    }

    /** Leaves the game as the tests found it: title screen, no P2P sessions, no managed server. */
    public static void restore() {
        CLIENT.disconnect();
        CLIENT.method_1507(null);
        P2PManager.closeHost();
        P2PManager.releaseGuest().join();
        PeerlessAuthentication.reset();
        useSignaling(SIGNALING.httpPort());
    }

    public static void useSignaling(int port) {
        System.setProperty("zensanex.signaling", "http://127.0.0.1:" + port);
    }

    /** Runs client ticks (about 50 a second) until the condition holds, failing after 10 s. */
    public static void tickUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            CLIENT.tick();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class_437 screen() {
        return CLIENT.field_1755;
    }

    /** The first visible widget of the current screen whose label contains the text. */
    public static class_339 widget(String label) {
        return screen().method_25396().stream()
                .filter(child -> child instanceof class_339 widget && widget.field_22764
                        && widget.method_25369().getString().contains(label))
                .map(child -> (class_339) child).findFirst()
                .orElseThrow(() -> new AssertionError("no widget labelled " + label));
    }

    /** Clicks the widget's centre as a mouse would, ticking until the screen takes the click. */
    public static void click(String label) {
        class_437 screen = screen();
        tickUntil("a click on " + label, () -> {
            class_339 widget = widget(label);
            return screen.method_25402(widget.method_46426() + widget.method_25368() / 2.0,
                    widget.method_46427() + widget.method_25364() / 2.0, 0);
        });
    }

    /** Types into the focused widget, one character at a time. */
    public static void type(String text) {
        text.chars().forEach(c -> screen().method_25400((char) c, 0));
    }

    /** The texts the last frame drew, one a line. */
    public static String shown() {
        CLIENT.render();
        return String.join("\n", CLIENT.lastFrame.texts());
    }
}
