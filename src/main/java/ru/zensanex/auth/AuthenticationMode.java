/*
 * Defines three host authentication policies, each with two flags: ONLINE sets only
 * authenticationRequired, OFFLINE sets only offlineFallbackAllowed, and OFFLINE_UUID_FIXER sets
 * both. PeerlessAuthentication reads the flags, while displayName and noteTranslationKey give
 * translatable text for the host settings screen.
 */
package ru.zensanex.auth;

import net.minecraft.class_2561;

public enum AuthenticationMode {
    ONLINE("zensanex.auth_online", true, false),
    OFFLINE("zensanex.auth_offline", false, true),
    OFFLINE_UUID_FIXER("zensanex.auth_offline_uuid_fixer", true, true);

    private final String translationKey;
    private final boolean authenticationRequired;
    private final boolean offlineFallbackAllowed;

    AuthenticationMode(String translationKey, boolean authenticationRequired, boolean offlineFallbackAllowed) {
        this.translationKey = translationKey;
        this.authenticationRequired = authenticationRequired;
        this.offlineFallbackAllowed = offlineFallbackAllowed;
    }

    public class_2561 displayName() {
        return class_2561.method_43471(translationKey);
    }

    public boolean authenticationRequired() {
        return authenticationRequired;
    }

    public boolean offlineFallbackAllowed() {
        return offlineFallbackAllowed;
    }

    public String noteTranslationKey() {
        // The switch has no default and names every constant, so adding a constant without a note
        // key fails to compile.
        return switch (this) {
            case ONLINE -> "zensanex.auth_online_note";
            case OFFLINE -> "zensanex.auth_offline_note";
            case OFFLINE_UUID_FIXER -> "zensanex.auth_offline_uuid_fixer_note";
        };
    }
}
