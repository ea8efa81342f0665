// Stand-in for Minecraft 1.20.1's ConnectScreen (net.minecraft.class_412), not the real game code:
// joins a server in the background through the stand-ins' line protocol (see class_1132).
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class class_412 extends class_437 {
    private final class_437 parent;

    private class_412(class_437 parent) {
        super(class_2561.method_43470("Connecting to the server..."));
        this.parent = parent;
    }

    /**
     * The quickPlay flag is ignored here.
     */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay) {
        client.disconnect();
        class_412 screen = new class_412(parent);
        client.method_1507(screen);
        class_1132.daemon("Server connector", () -> screen.connect(client, address, info));
    }

    private void connect(class_310 client, class_639 address, class_642 info) {
        Socket socket = new Socket();
        BufferedReader in;
        try {
            socket.connect(new InetSocketAddress(address.method_2952(), address.method_2954()), 5000);
            socket.getOutputStream().write(("HELLO " + client.playerName + "\n").getBytes(StandardCharsets.UTF_8));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String answer = in.readLine();
            if (!"OK".equals(answer)) {
                throw new IOException(answer == null ? "the server closed the connection" : answer);
            }
        } catch (IOException e) {
            class_1132.close(socket);
            System.out.println("Could not connect to " + address + ": " + e.getMessage());
            // This stub goes back to the parent screen, while ConnectScreen shows a disconnected
            // screen with the reason.
            client.execute(() -> {
                if (client.field_1755 == this) {
                    client.method_1507(parent);
                }
            });
            return;
        }
        class_634 handler = new class_634(socket);
        // Leaving this screen before the answer came abandons the join.
        client.execute(() -> {
            if (client.field_1755 == this) {
                client.joinWorld(handler, info);
            } else {
                handler.close();
            }
        });
        try {
            while (in.read() != -1) {
                // The server sends nothing more; the connection stays open while in its world.
            }
        } catch (IOException closed) {
            // Closed by either side.
        }
        client.execute(() -> client.connectionClosed(handler));
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /**
     * No Cancel button is added, unlike ConnectScreen.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51439(field_22793, field_22785, (field_22789 - field_22793.method_27525(field_22785)) / 2,
                field_22790 / 2 - 4, 0xFFFFFFFF, true);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
