// Example host (our own, not a stand-in for a library): loads the mod from its fabric.mod.json like
// the game does, runs the stand-in client and drives it with commands typed on standard input.
// Usage: java -Dzensanex.signaling=... -Dzensanex.discord.appId=... -cp ... standin.host.ExampleHost
// <gameDir> <playerName>
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1132;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_3324;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_433;
import net.minecraft.class_437;

public final class ExampleHost {
    private static class_310 client;

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        client = new class_310(new File(args[0]), args[1]);
        client.field_1697.mkdirs();
        initialize("main");
        initialize("client");
        client.execute(() -> client.method_1507(null));
        Thread clientThread = new Thread(() -> {
            long next = System.nanoTime();
            while (true) {
                try {
                    client.tick();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }, "Render thread");
        clientThread.setDaemon(true);
        clientThread.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            String command = line.strip();
            try {
                if (command.startsWith("wait ")) {
                    Thread.sleep(Long.parseLong(command.substring(5).trim()));
                } else if (!command.isEmpty()) {
                    CompletableFuture.runAsync(() -> run(command), client::execute).join();
                }
            } catch (RuntimeException e) {
                System.out.println("! " + (e instanceof CompletionException ? e.getCause() : e));
            }
        }
        CompletableFuture.runAsync(client::disconnect, client::execute).join();
        System.exit(0);
    }

    /** Creates and initializes every entrypoint of this kind named by a fabric.mod.json. */
    private static void initialize(String kind) throws Exception {
        for (URL url : Collections.list(ExampleHost.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) {
                    continue;
                }
                for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                    // Only plain class names are read; Fabric also accepts Class::member
                    // references and objects naming an adapter and a value.
                    Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    // Fabric looks each kind up by its own interface; here anything that is not a
                    // ModInitializer is cast to ClientModInitializer.
                    if (entrypoint instanceof ModInitializer mod) {
                        mod.onInitialize();
                    } else {
                        ((ClientModInitializer) entrypoint).onInitializeClient();
                    }
                }
            }
        }
    }

    /** Runs one typed command on the client thread. */
    private static void run(String line) {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        class_437 screen = client.field_1755;
        if (screen == null && List.of("click", "type", "scroll").contains(parts[0])) {
            throw new IllegalStateException("no screen is open");
        }
        switch (parts[0]) {
            case "screen" -> printScreen(screen);
            case "click" -> click(screen, arg);
            case "type" -> arg.chars().forEach(c -> screen.method_25400((char) c, 0));
            case "key" -> key(screen, arg);
            case "scroll" -> screen.method_25401(class_310.SCALED_WIDTH / 2.0, class_310.SCALED_HEIGHT / 2.0, Double.parseDouble(arg));
            case "clipboard" -> {
                if (arg.isEmpty()) {
                    System.out.println("clipboard: " + client.field_1774.method_1460());
                } else {
                    client.field_1774.method_1455(arg);
                }
            }
            case "shot" -> {
                try {
                    ImageIO.write(client.lastFrame.image(), "png", new File(arg));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            case "server" -> printServer(client.method_1576());
            default -> {
                if (!line.startsWith("/")) {
                    throw new IllegalArgumentException("unknown command " + line);
                }
                class_1132 server = client.method_1576();
                if (server == null) {
                    throw new IllegalStateException("commands need this player's own world (Singleplayer)");
                }
                // The host's player is the first in the list.
                class_2168 source = new class_2168(server, server.method_3760().method_14571().get(0));
                // The game sends a typed command to the server as a packet; here it runs straight
                // on the integrated server's thread, with the host's player as source.
                CompletableFuture.runAsync(() -> server.method_3734().run(source, line), server).join();
            }
        }
    }

    private static void printScreen(class_437 screen) {
        if (screen == null) {
            System.out.println(client.field_1687 != null ? "no screen: in the world (key escape pauses)" : "no screen");
            return;
        }
        client.render();
        System.out.println(screen.getClass().getName() + " \"" + screen.method_25440().getString() + "\"");
        List<? extends class_364> children = screen.method_25396();
        for (int i = 0; i < children.size(); i++) {
            String line = "  [" + i + "] ";
            if (children.get(i) instanceof class_339 widget) {
                line += "\"" + label(widget) + "\"" + (widget.field_22763 ? "" : " inactive") + (widget.field_22764 ? "" : " hidden")
                        + (widget instanceof class_342 field ? " text=\"" + field.method_1882() + "\"" : "");
            }
            System.out.println(line + " " + children.get(i).getClass().getSimpleName());
        }
        client.lastFrame.texts().forEach(text -> System.out.println("  | " + text));
    }

    /** Clicks at the centre of the widget with this index, or else of the first visible one with this label. */
    private static void click(class_437 screen, String arg) {
        List<? extends class_364> children = screen.method_25396();
        List<class_339> widgets = children.stream()
                .filter(child -> child instanceof class_339 widget && widget.field_22764).map(child -> (class_339) child).toList();
        String wanted = arg.toLowerCase(Locale.ROOT);
        class_339 widget = arg.matches("\\d+") ? (class_339) children.get(Integer.parseInt(arg))
                : widgets.stream().filter(w -> label(w).equalsIgnoreCase(arg)).findFirst()
                        .or(() -> widgets.stream().filter(w -> label(w).toLowerCase(Locale.ROOT).contains(wanted)).findFirst())
                        .orElseThrow(() -> new IllegalArgumentException("no widget labelled " + arg));
        screen.method_25402(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0, 0);
    }

    private static String label(class_339 widget) {
        return widget.method_25369().getString();
    }

    private static void key(class_437 screen, String name) {
        // GLFW key codes.
        int key = switch (name) {
            case "enter" -> 257;
            case "escape" -> 256;
            case "backspace" -> 259;
            case "ctrl+v" -> 86;
            case "ctrl+c" -> 67;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
        if (screen == null) {
            if (key == 256 && client.field_1687 != null) {
                client.method_1507(new class_433(true));
            }
            return;
        }
        // The game's Screen asks the keyboard whether Control is down; this flag stands in for
        // that, and the finally clears it so later keys are not taken as Control chords.
        class_437.controlHeld = name.startsWith("ctrl+");
        try {
            // 2 is GLFW's Control modifier bit.
            screen.method_25404(key, 0, class_437.controlHeld ? 2 : 0);
        } finally {
            class_437.controlHeld = false;
        }
    }

    private static void printServer(class_1132 server) {
        if (server == null) {
            System.out.println("no integrated server");
            return;
        }
        class_3324 players = server.method_3760();
        System.out.println("published=" + server.method_3860() + " lanPort=" + server.method_3756() + " onlineMode=" + server.method_3828()
                + " defaultGameMode=" + server.method_3790().method_32763().getString() + " cheats=" + players.method_14579()
                + " whitelist=" + players.method_14614());
        System.out.println("  whitelisted: " + players.method_14590().entries().stream().map(entry -> entry.key().getName()).toList());
        System.out.println("  players: " + players.method_14571().stream()
                .map(player -> player.method_7334().getName() + " (" + player.gameMode.method_32763().getString() + ")").toList());
    }
}
