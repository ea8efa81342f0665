// Stand-in for Minecraft 1.20.1's NetworkUtils (net.minecraft.class_3521), not the real game code.
package net.minecraft;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class class_3521 {
    private class_3521() {
    }

    /** A port free right now, found by binding an ephemeral one; 25564 if that fails. */
    public static int method_15302() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
