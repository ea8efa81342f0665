// Stand-in for Minecraft 1.20.1's PlayerManager (net.minecraft.class_3324), not the real game code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final class_3337 whitelist = new class_3337();
    private volatile boolean whitelistEnabled;
    private volatile boolean cheatsAllowed;

    protected class_3324(boolean cheatsAllowed) {
        this.cheatsAllowed = cheatsAllowed;
    }

    /** The live list: the server adds and removes players through it. */
    public List<class_3222> method_14571() {
        return players;
    }

    public int method_14574() {
        return players.size();
    }

    public void method_14557(boolean enabled) {
        whitelistEnabled = enabled;
    }

    public boolean method_14614() {
        return whitelistEnabled;
    }

    public class_3337 method_14590() {
        return whitelist;
    }

    public void method_14607(boolean allowed) {
        cheatsAllowed = allowed;
    }

    public boolean method_14579() {
        return cheatsAllowed;
    }

    /** The stand-in client keeps no permissions or command tree, so there is nothing to send. */
    public void method_14576(class_3222 player) {
    }
}
