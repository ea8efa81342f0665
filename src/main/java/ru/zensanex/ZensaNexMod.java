/*
 * Entry point on initialization: it hooks P2PCommands.register into Fabric's command registration
 * event, so p2ptps is added with the other commands, then logs that the mod loaded.
 */
package ru.zensanex;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;

public final class ZensaNexMod implements ModInitializer {
    public static final String MOD_ID = "zensanex";
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register(P2PCommands::register);
        LOGGER.info("Peerless loaded");
    }
}
