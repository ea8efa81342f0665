// Stand-in for Minecraft 1.20.1's ServerAddress (net.minecraft.class_639), not the real game code.
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
