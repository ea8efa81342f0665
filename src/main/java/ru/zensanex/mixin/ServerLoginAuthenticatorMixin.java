package ru.zensanex.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ru.zensanex.auth.PeerlessAuthentication;

/**
 * The login authenticator thread lets an unverified player in when the server is singleplayer,
 * which a hosted world always is; the host's authentication policy decides instead.
 */
@Mixin(targets = "net.minecraft.class_3248$1")
abstract class ServerLoginAuthenticatorMixin {
    /**
     * Replaces the singleplayer test in the authenticator thread's run(). Returning true takes the
     * path that lets an unverified player in.
     */
    @Redirect(method = "run", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;method_3724()Z"))
    private boolean zensanex$allowOfflineFallback(MinecraftServer server) {
        return PeerlessAuthentication.allowOfflineFallback(server);
    }
}
