/*
 * Settings panel for hosting the integrated world. method_25426 syncs P2PHostSettings from the
 * running server, lays out a centred card and adds four cycle controls whose callbacks write
 * straight into P2PHostSettings, plus Apply and Back buttons. The game mode and authentication
 * controls are disabled once method_3860 is true, while commands and whitelist stay editable, and
 * Apply pushes those two through applyLive only when the world is published. method_25394 draws
 * the card, widgets, header and two notes inside a PeerlessTheme frame, and closing returns to the
 * parent screen.
 */
package ru.zensanex.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.NotNull;

import ru.zensanex.auth.AuthenticationMode;

@Environment(EnvType.CLIENT)
final class P2PHostSettingsScreen extends class_437 {
    /**
     * PANEL_WIDTH is the largest panel width; PANEL_HEIGHT is fixed and is used both for centring
     * and for the drawn card.
     */
    private static final int PANEL_WIDTH = 310;
    private static final int PANEL_HEIGHT = 248;
    private static final class_2561 GAME_MODE_LABEL = class_2561.method_43471("selectWorld.gameMode");
    private static final class_2561 ALLOW_COMMANDS_LABEL =
            class_2561.method_43471("zensanex.allow_commands");

    private final class_437 parent;
    private final PeerlessTheme.ScreenAnimation animation = new PeerlessTheme.ScreenAnimation();
    private int panelX, panelY, panelWidth;

    P2PHostSettingsScreen(class_437 parent) {
        super(class_2561.method_43471("zensanex.host_settings"));
        this.parent = parent;
    }

    /**
     * Sets the slide direction the animation uses when this screen appears.
     */
    public void prepareTransition(int direction) {
        animation.setSlideDirection(direction);
    }

    @Override
    protected void method_25426() {
        // The animation layout is reset each time the widgets are rebuilt.
        animation.resetLayout();
        class_1132 server = field_22787.method_1576();
        // With no integrated server there is nothing to configure, so the screen closes at once
        // and returns to the parent.
        if (server == null) {
            method_25419();
            return;
        }
        P2PHostSettings.sync(server);
        // The width is the screen width minus 20, clamped to 190..310: a 250-wide screen gives
        // 230, and a 180-wide screen still gives 190.
        panelWidth = Math.max(190, Math.min(PANEL_WIDTH, field_22789 - 20));
        panelX = (field_22789 - panelWidth) / 2;
        // The 248-high panel is centred but never placed above y=8: a 240-high screen gives
        // (240-248)/2 = -4, which is clamped to 8.
        panelY = Math.max(8, (field_22790 - PANEL_HEIGHT) / 2);
        int x = panelX + 16;
        // Controls are inset 16 pixels on each side of the panel.
        int controlWidth = panelWidth - 32;
        // Cycles through four fixed game modes, labelled by method_32763; each change goes
        // straight to setGameMode without touching the server.
        var gameMode = PeerlessTheme.cycle(GAME_MODE_LABEL,
                List.of(class_1934.field_9215, class_1934.field_9219, class_1934.field_9220,
                        class_1934.field_9216),
                P2PHostSettings.gameMode(server), class_1934::method_32763,
                P2PHostSettings::setGameMode, x, panelY + 55, controlWidth, 20);
        // Once published, the game mode cannot be changed here.
        gameMode.field_22763 = !server.method_3860();
        method_37063(gameMode);
        // The commands and whitelist controls stay enabled after publishing because Apply can push
        // them live.
        method_37063(PeerlessTheme.cycle(ALLOW_COMMANDS_LABEL,
                List.of(Boolean.TRUE, Boolean.FALSE),
                P2PHostSettings.commands(server),
                value -> class_2561.method_43471(value ? "options.on" : "options.off"),
                P2PHostSettings::setCommands, x, panelY + 83, controlWidth, 20));
        method_37063(PeerlessTheme.cycle(
                class_2561.method_43471("zensanex.whitelist"),
                List.of(Boolean.TRUE, Boolean.FALSE),
                P2PHostSettings.whitelist(server),
                value -> class_2561.method_43471(value ? "options.on" : "options.off"),
                P2PHostSettings::setWhitelist, x, panelY + 111, controlWidth, 20));
        var authentication = PeerlessTheme.cycle(
                class_2561.method_43471("zensanex.authentication"),
                List.of(AuthenticationMode.values()),
                P2PHostSettings.authenticationMode(server),
                AuthenticationMode::displayName,
                P2PHostSettings::setAuthenticationMode, x, panelY + 139, controlWidth, 20);
        // Authentication can only be changed before the world is published.
        authentication.field_22763 = !server.method_3860();
        method_37063(authentication);
        // Apply and Back share the row with a 6-pixel gap, and Back takes the remainder so odd
        // widths still fill it: controlWidth 277 gives 135 and 136.
        int half = (controlWidth - 6) / 2;
        method_37063(PeerlessTheme.primaryButton(class_2561.method_43471("zensanex.apply"),
                x, panelY + 191, half, 20, button -> applyAndClose(server)));
        method_37063(PeerlessTheme.button(class_2561.method_43471("zensanex.back"),
                x + half + 6, panelY + 191, controlWidth - half - 6, 20,
                button -> method_25419()));
    }

    /**
     * The edited values already sit in P2PHostSettings, so Apply only decides whether to push them
     * to the running server.
     */
    private void applyAndClose(class_1132 server) {
        // Live changes only apply once the world is published.
        if (server.method_3860()) {
            P2PHostSettings.applyLive(server);
        }
        // The confirmation message is posted through field_1705 whether or not anything was
        // applied live.
        field_22787.field_1705.method_1743().method_1812(class_2561.method_43471("zensanex.settings_applied"));
        method_25419();
    }

    @Override
    public void method_25419() {
        // A ZensaNexScreen parent prepares its return animation before it is shown again.
        if (parent instanceof ZensaNexScreen hostScreen) {
            hostScreen.prepareReturnTransition();
        }
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(@NotNull class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        // beginFrame and endFrame must be paired; the finally block runs endFrame even if drawing
        // throws.
        PeerlessTheme.beginFrame(animation, method_25396(), panelX, panelY, panelWidth, PANEL_HEIGHT);
        try {
            PeerlessTheme.drawCard(graphics, panelX, panelY, panelWidth, PANEL_HEIGHT);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            PeerlessTheme.drawHeader(graphics, field_22793, field_22785,
                    class_2561.method_43471("zensanex.host_settings_subtitle"),
                    field_22789 / 2, panelX, panelY, panelWidth);
            // The note follows the stored authentication mode, so it changes as soon as the cycle
            // control does; authenticationMode does not read the server argument.
            class_1132 server = field_22787.method_1576();
            class_2561 authenticationNote = class_2561.method_43471(
                    P2PHostSettings.authenticationMode(server).noteTranslationKey());
            // Each note is centred by moving half its text width left of the screen's middle,
            // passed through layoutX.
            graphics.method_51439(field_22793, authenticationNote,
                    PeerlessTheme.layoutX(field_22789 / 2) - field_22793.method_27525(authenticationNote) / 2,
                    PeerlessTheme.layoutY(panelY + 167), PeerlessTheme.TEXT_MUTED, true);
            class_2561 whitelistNote = class_2561.method_43471("zensanex.whitelist_note");
            graphics.method_51439(field_22793, whitelistNote,
                    PeerlessTheme.layoutX(field_22789 / 2) - field_22793.method_27525(whitelistNote) / 2,
                    PeerlessTheme.layoutY(panelY + 221), PeerlessTheme.TEXT_MUTED, true);
        } finally {
            PeerlessTheme.endFrame();
        }
    }
}
