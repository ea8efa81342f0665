package ru.zensanex.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PeerlessAuthenticationTest {
    private final class_1132 hosted = new class_1132("Alice", class_1934.field_9215, false);

    @AfterEach
    void reset() {
        PeerlessAuthentication.reset();
    }

    @Test
    void reconfiguringKeepsOwnSettingAndStaleOwnerCannotReset() {
        hosted.method_3864(false);
        long first = PeerlessAuthentication.configure(hosted, AuthenticationMode.ONLINE);
        long second = PeerlessAuthentication.configure(hosted, AuthenticationMode.OFFLINE_UUID_FIXER);
        PeerlessAuthentication.reset(hosted, first);
        assertTrue(hosted.method_3828());
        PeerlessAuthentication.reset(hosted, second);
        assertFalse(hosted.method_3828());
    }

    @Test
    void offlineFallbackFollowsModeOnlyForManagedServer() {
        MinecraftServer dedicated = new MinecraftServer(null, class_1934.field_9215, false) {
            public boolean method_3763(class_1934 mode, boolean cheats, int port) {
                return false;
            }

            public boolean method_3860() {
                return true;
            }

            public int method_3756() {
                return -1;
            }
        };
        PeerlessAuthentication.configure(hosted, AuthenticationMode.ONLINE);
        assertFalse(PeerlessAuthentication.allowOfflineFallback(hosted));
        assertTrue(PeerlessAuthentication.allowOfflineFallback(new class_1132("Bob", class_1934.field_9215, false)));
        assertFalse(PeerlessAuthentication.allowOfflineFallback(dedicated));
    }
}
