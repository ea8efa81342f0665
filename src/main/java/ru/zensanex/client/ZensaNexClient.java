/*
 * Client entry point that ties screen, connection and tick events to P2PManager and to presence
 * updates through DiscordRpcClient. After each screen init it makes sure presence has started and
 * adjusts three screen classes: on class_433 it replaces a LAN or reporting button with the
 * Peerless open button, on class_500 it adds a top-right join-by-code button, and on class_500 and
 * class_442 it releases an idle guest. Disconnect and join events tear down or mark P2P state and
 * update presence. Every 20th client tick refreshes the host player count and the presence text
 * for the current play state.
 */
package ru.zensanex.client;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1132;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_642;

import ru.zensanex.ZensaNexMod;
import ru.zensanex.client.discord.DiscordRpcClient;
import ru.zensanex.network.P2PManager;

@Environment(EnvType.CLIENT)
public final class ZensaNexClient implements ClientModInitializer {
    /**
     * Counts client ticks; the presence block runs once every 20 ticks, then the counter goes back
     * to zero.
     */
    private static int playerCountTick = 0;
    private static boolean rpcStarted = false;

    /**
     * The flag is set before start is tried, so a start that throws is not tried again; exceptions
     * from start or the first update are discarded.
     */
    private static void ensureRpcStarted() {
        if (!rpcStarted) {
            rpcStarted = true;
            try {
                DiscordRpcClient.getInstance().start();
                DiscordRpcClient.getInstance().updatePresence("In Main Menu", "Peerless P2P Mod", false);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onInitializeClient() {
        // Presence start is also tried from the screen and tick events, but only the first call
        // does any work.
        ensureRpcStarted();

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            ensureRpcStarted();
            customizeScreen(screen);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // While a guest connection is still being negotiated, the disconnect is ignored so the
            // P2P state stays in place for the connection in progress.
            if (P2PManager.isNegotiating()) {
                ZensaNexMod.LOGGER.info("P2P ignoring disconnect while guest connection is being established");
                return;
            }
            // Otherwise both roles are torn down: the hosted room is closed and any connected
            // guest is released.
            P2PManager.closeHost();
            P2PManager.releaseConnectedGuest();
            try {
                DiscordRpcClient.getInstance().updatePresence("In Main Menu", "Peerless P2P Mod", false);
            } catch (Exception ignored) {
            }
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Marks the guest's game connection as up once the join event fires.
            P2PManager.markGuestMinecraftConnected();
            try {
                DiscordRpcClient.getInstance().updatePresence("Playing with Friends", "Peerless World", true);
            } catch (Exception ignored) {
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            playerCountTick++;
            // Returns early on 19 of every 20 ticks.
            if (playerCountTick < 20) return;
            playerCountTick = 0;

            ensureRpcStarted();

            // A non-null method_1576 means this client runs the integrated server, so it reports
            // the player count and shows hosting presence while a room code exists, or
            // singleplayer presence otherwise.
            class_1132 server = client.method_1576();
            if (server != null) {
                int count = server.method_3760().method_14574();
                P2PManager.updateHostPlayerCount(count);
                String roomCode = P2PManager.hostRoomCode();
                if (roomCode != null) {
                    // Room capacity shows as the fixed room size.
                    DiscordRpcClient.getInstance().updatePresence(
                            "Hosting Room (" + count + "/" + P2PManager.ROOM_SIZE + ")", "Peerless P2P World",
                            count, P2PManager.ROOM_SIZE, true
                    );
                } else {
                    DiscordRpcClient.getInstance().updatePresence("Singleplayer", "Exploring world", true);
                }
            } else if (client.field_1687 != null && client.field_1724 != null) {
                if (P2PManager.isGuestConnected()) {
                    DiscordRpcClient.getInstance().updatePresence("Playing with Friends", "Peerless World", true);
                } else {
                    class_642 currentServer = client.method_1558();
                    // Uses field_3752 of the current server entry when it is non-blank; a null
                    // entry, or a null or blank field, gives Exploring online.
                    String serverDetails = currentServer != null && currentServer.field_3752 != null && !currentServer.field_3752.isBlank()
                            ? currentServer.field_3752
                            : "Exploring online";
                    DiscordRpcClient.getInstance().updatePresence("Multiplayer", serverDetails, true);
                }
            }
        });
    }

    private static void customizeScreen(class_437 screen) {
        if (screen instanceof class_433) {
            replaceOpenToLanButton(screen);
        } else if (screen instanceof class_500) {
            addJoinByCodeButton(screen);
            // An idle guest, one neither connected nor negotiating, is released on this screen; a
            // guest still negotiating is left alone.
            if (!P2PManager.isGuestConnected() && !P2PManager.isNegotiating()) {
                P2PManager.releaseGuest();
            }
        } else if (screen instanceof class_442) {
            // Presence is reset to the main menu text whenever this screen is initialised.
            DiscordRpcClient.getInstance().updatePresence("In Main Menu", "Peerless P2P Mod", false);
            if (!P2PManager.isGuestConnected() && !P2PManager.isNegotiating()) {
                P2PManager.releaseGuest();
            }
        }
    }

    private static void addJoinByCodeButton(class_437 screen) {
        // Screens.getButtons gives the screen's live button list, so adding to it puts the button
        // on the screen.
        List<class_339> buttons = Screens.getButtons(screen);
        // Stops here when any existing button's text contains Peerless, so repeated inits do not
        // stack a second copy.
        for (class_339 existing : buttons) {
            if (existing instanceof class_4185 btn) {
                if (btn.method_25369().getString().contains("Peerless")) {
                    return;
                }
            }
        }

        int buttonWidth = 88;
        int buttonHeight = 20;
        // Anchored 6 pixels from the top-right corner: on a 427-wide screen, x is 427 - 88 - 6 =
        // 333.
        int x = screen.field_22789 - buttonWidth - 6;
        int y = 6;

        buttons.add(PeerlessTheme.createTopRightButton(x, y, buttonWidth, buttonHeight, (btn) -> {
            class_310.method_1551().method_1507(new ZensaNexScreen(screen, false));
        }));
    }

    private static void replaceOpenToLanButton(class_437 screen) {
        // A non-null method_1576 marks singleplayer, which decides which buttons isP2PButtonTarget
        // accepts.
        boolean singleplayer = class_310.method_1551().method_1576() != null;
        List<? extends class_364> children = screen.method_25396();
        for (class_364 listener : children) {
            if (!(listener instanceof class_4185 button) || !isP2PButtonTarget(button, singleplayer)) {
                continue;
            }
            // The replacement copies the original's position and size so it takes the same slot.
            class_4185 newBtn = PeerlessTheme.button(
                    ZensaNexScreen.OPEN_BUTTON,
                    button.method_46426(),
                    button.method_46427(),
                    button.method_25368(),
                    button.method_25364(),
                    (btn) -> class_310.method_1551().method_1507(new ZensaNexScreen(screen))
            );

            // The button is swapped in both the button list and the children list, each at its own
            // index; a failure on the children list is ignored.
            List<class_339> buttons = Screens.getButtons(screen);
            int index = buttons.indexOf(button);
            if (index >= 0) {
                buttons.set(index, newBtn);
            }
            try {
                int childIndex = screen.method_25396().indexOf(button);
                if (childIndex >= 0) {
                    ((List<class_364>) screen.method_25396()).set(childIndex, newBtn);
                }
            } catch (Throwable ignored) {
            }
            // Only the first matching button is replaced.
            return;
        }
    }

    /**
     * A button already carrying zensanex.open matches in any mode; other matches need singleplayer
     * and are tested first by exact key, then by substring of the key.
     */
    private static boolean isP2PButtonTarget(class_4185 button, boolean singleplayer) {
        if (hasTranslationKey(button, "zensanex.open")) {
            return true;
        }
        if (singleplayer) {
            if (hasTranslationKey(button, "menu.shareToLan") || hasTranslationKey(button, "menu.playerReporting")
                    || hasTranslationKey(button, "gui.playerReporting")
                    || hasTranslationKey(button, "gui.abuseReports") || hasTranslationKey(button, "menu.serverReport")) {
                return true;
            }
            String key = getTranslationKey(button);
            return key != null && (key.contains("shareToLan") || key.contains("playerReporting")
                    || key.contains("abuseReports") || key.contains("serverReport"));
        } else {
            return false;
        }
    }

    private static String getTranslationKey(class_4185 button) {
        // Only contents of type class_2588 yield a key through method_11022; any other contents
        // give null, which hasTranslationKey treats as no match.
        if (button.method_25369().method_10851() instanceof class_2588 contents) {
            return contents.method_11022();
        }
        return null;
    }

    private static boolean hasTranslationKey(class_4185 button, String key) {
        // Calling equals on the constant means a null key gives false instead of throwing.
        return key.equals(getTranslationKey(button));
    }
}
