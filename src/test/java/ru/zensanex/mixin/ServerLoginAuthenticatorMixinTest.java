package ru.zensanex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.zensanex.auth.AuthenticationMode;
import ru.zensanex.auth.PeerlessAuthentication;

class ServerLoginAuthenticatorMixinTest {
    @AfterEach
    void reset() {
        PeerlessAuthentication.reset();
    }

    @Test
    void hostPolicyDecidesOfflineFallbackForHostedWorld() throws Exception {
        Method redirect = ServerLoginAuthenticatorMixin.class.getDeclaredMethod("zensanex$allowOfflineFallback", MinecraftServer.class);
        redirect.setAccessible(true);
        ServerLoginAuthenticatorMixin mixin = new ServerLoginAuthenticatorMixin() {
        };
        class_1132 server = new class_1132("Alice", class_1934.field_9215, false);
        PeerlessAuthentication.configure(server, AuthenticationMode.ONLINE);
        assertEquals(false, redirect.invoke(mixin, server));
        PeerlessAuthentication.configure(server, AuthenticationMode.OFFLINE);
        assertEquals(true, redirect.invoke(mixin, server));
    }
}
