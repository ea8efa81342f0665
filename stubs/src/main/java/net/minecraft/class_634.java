// Stand-in for Minecraft 1.20.1's ClientPlayNetworkHandler (net.minecraft.class_634), not the real
// game code: the client's end of its connection to the world's server.
package net.minecraft;

import java.net.Socket;

public class class_634 {
    /** Null for the integrated server, which runs in this process. */
    private final Socket socket;

    class_634(Socket socket) {
        this.socket = socket;
    }

    void close() {
        class_1132.close(socket);
    }
}
