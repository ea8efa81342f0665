/*
 * Shows a panel for hosting or for joining a peer-to-peer room; canCreateRoom fixes the mode for
 * the life of the instance. When hosting, createRoom opens the local server if needed, registers a
 * room with SignalingClient and hands it to P2PManager.host, whose state reports reach
 * updateP2PStatus. When joining, joinRoom normalizes the code, releases any earlier guest, looks
 * the room up, checks versions, starts P2PManager.join and, once a local port is ready, connects
 * through connectToLocalProxy. Async replies are run through minecraft.execute and dropped unless
 * the attempt counter, the open screen and the server object still match the values captured when
 * the request started. requestInFlight, status and uiState are shared by the request code,
 * setRequestInFlight and method_25394.
 */
package ru.zensanex.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3521;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_7919;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

import ru.zensanex.ZensaNexMod;
import ru.zensanex.auth.PeerlessAuthentication;
import ru.zensanex.network.P2PManager;
import ru.zensanex.network.RoomCode;
import ru.zensanex.network.SignalingClient;

@Environment(EnvType.CLIENT)
public final class ZensaNexScreen extends class_437 {
    public static final class_2561 OPEN_BUTTON = class_2561.method_43471("zensanex.open");
    /**
     * method_25402 ignores clicks for this many milliseconds after the screen object is created.
     */
    private static final long OPENING_CLICK_GUARD_MS = 300L;

    @Environment(EnvType.CLIENT)
    private enum UiState {
        IDLE(PeerlessTheme.PEAR_ORANGE),
        WORKING(PeerlessTheme.PEAR_ORANGE_BRIGHT),
        SUCCESS(PeerlessTheme.PEAR_GREEN),
        ERROR(0xFFFF6B6B);

        private final int color;

        UiState(int color) {
            this.color = color;
        }
    }

    private static final int PANEL_WIDTH = 300;
    /**
     * Height with no history rows; method_25426 adds historyOffset to it.
     */
    private static final int PANEL_HEIGHT_BASE = 214;

    private final class_437 parent;
    private final PeerlessTheme.ScreenAnimation animation = new PeerlessTheme.ScreenAnimation();
    /**
     * Chooses host mode (true) or join mode (false), including the title key chosen in the
     * constructor and which buttons are built.
     */
    private final boolean canCreateRoom;
    /**
     * Computed once when the object is built, so the guard covers only the first
     * OPENING_CLICK_GUARD_MS after construction, not each layout pass.
     */
    private final long mouseInputEnabledAt = class_156.method_658() + OPENING_CLICK_GUARD_MS;
    private class_342 roomCode;
    private class_2561 status = class_2561.method_43473();
    private UiState uiState = UiState.IDLE;
    private class_4185 createButton;
    private class_4185 joinButton;
    private class_4185 cancelButton;
    private class_4185 settingsButton;
    private final List<class_4185> historyButtons = new ArrayList<>();
    /**
     * Set only through setRequestInFlight, which keeps the button flags consistent with it;
     * createRoom and joinRoom return early while it is true.
     */
    private boolean requestInFlight;
    /**
     * Each join request increments this and keeps its own copy; callbacks compare the two and do
     * nothing when they differ, and cancelConnection and method_25419 bump it to void pending
     * replies.
     */
    private long joinAttempt;
    /**
     * Works like joinAttempt for hosting; cancelPendingHostCreation bumps it so a late signaling
     * reply is treated as stale.
     */
    private long createAttempt;
    /**
     * Set from the moment createRoom applies authentication until the signaling reply is handled,
     * so cancelPendingHostCreation knows which server to reset.
     */
    private class_1132 pendingHostServer;
    private long pendingHostAuthOwner;
    /**
     * Guest session id returned by P2PManager.join; -1 means this screen owns no guest session.
     */
    private long myGuestSession = -1L;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    /**
     * Extra panel height for history rows: 0 with no rooms, 28 for one row, 50 for two.
     */
    private int historyOffset;
    /**
     * Not reset during layout, only clamped there, so the scroll position survives rebuilds
     * triggered by scrolling, starring or deleting.
     */
    private int historyScrollIndex = 0;

    /**
     * While the current time is below this, method_25394 keeps the create button labelled as
     * copied.
     */
    private long copiedFeedbackUntil = 0L;

    public ZensaNexScreen(class_437 parent) {
        this(parent, true);
    }

    public ZensaNexScreen(class_437 parent, boolean canCreateRoom) {
        super(class_2561.method_43471(canCreateRoom ? "zensanex.title" : "zensanex.join_title"));
        this.parent = parent;
        this.canCreateRoom = canCreateRoom;
        animation.setSlideDirection(2);
    }

    @Override
    protected void method_25426() {
        // Layout may run more than once on the same object, so every derived value below is
        // recomputed and historyButtons is cleared before new buttons are added.
        animation.resetLayout();
        // Host mode never shows history, so historyOffset stays 0 there.
        List<PeerlessRoomHistory.RoomEntry> recentRooms = canCreateRoom ? List.of() : PeerlessRoomHistory.getRooms();
        int historyCount = Math.min(2, recentRooms.size());
        // Two rows of 22 px plus 6 px spacing: one room gives 28, two or more give 50.
        historyOffset = historyCount > 0 ? (historyCount * 22) + 6 : 0;
        panelHeight = PANEL_HEIGHT_BASE + historyOffset;
        // Width is clamped to at most 300, to field_22789 minus 24, and to at least 180; with
        // field_22789 = 250 the panel is 226 wide and panelX is 12.
        panelWidth = Math.max(180, Math.min(PANEL_WIDTH, field_22789 - 24));
        panelX = (field_22789 - panelWidth) / 2;
        // Centred vertically, but never closer than 6 px to the top even when the panel is taller
        // than field_22790.
        panelY = Math.max(6, (field_22790 - panelHeight) / 2);
        int contentX = panelX + 16;
        int contentWidth = panelWidth - 32;
        historyButtons.clear();

        roomCode = method_37063(new PeerlessTheme.ThemedEditBox(
                field_22793, contentX, panelY + 75, contentWidth, 22,
                class_2561.method_43471("zensanex.room_code")));
        roomCode.method_1880(9);
        roomCode.method_47404(class_2561.method_43471("zensanex.code_hint"));
        roomCode.method_1868(PeerlessTheme.TEXT_PRIMARY);
        // Editing the code clears a previous error
        roomCode.method_1863(text -> {
            if (uiState == UiState.ERROR) {
                uiState = UiState.IDLE;
                status = class_2561.method_43473();
            }
        });

        // Host mode with a room already published shows that code straight away with a success
        // status instead of offering to create one.
        if (canCreateRoom && P2PManager.hostRoomCode() != null) {
            roomCode.method_1852(P2PManager.hostRoomCode());
            roomCode.method_47400(class_7919.method_47407(class_2561.method_43471("zensanex.click_to_copy")));
            status = hostRoomStatus(P2PManager.hostRoomCode());
            uiState = UiState.SUCCESS;
        } else if (!canCreateRoom) {
            // Prefill the field with a room code found on the clipboard
            try {
                // Each link in the chain is null-checked before the clipboard text is read; a null
                // clipboard is passed on to RoomCode.extract as is.
                String clipboard = field_22787 != null && field_22787.field_1774 != null
                        ? field_22787.field_1774.method_1460() : null;
                String extracted = RoomCode.extract(clipboard);
                // Clipboard text is written only when the field is still blank, so existing input
                // is not overwritten.
                if (extracted != null && roomCode.method_1882().isBlank()) {
                    roomCode.method_1852(extracted);
                    ((PeerlessTheme.ThemedEditBox) roomCode).flashClipboard();
                }
            } catch (Throwable ignored) {}
        }
        if (canCreateRoom) {
            // In host mode the code field only displays the hosted code; copying is done by
            // clicking it, handled in method_25402.
            roomCode.method_1888(false);
            if (roomCode instanceof PeerlessTheme.ThemedEditBox themed) {
                themed.setFieldEditable(false);
            }
            // Two buttons share the row with a 6 px gap: contentWidth 268 gives 131 for create and
            // 268 - 131 - 6 = 131 for settings.
            int buttonWidth = (contentWidth - 6) / 2;
            boolean hasCode = P2PManager.hostRoomCode() != null;
            class_2561 buttonLabel = class_2561.method_43471(hasCode ? "zensanex.copy_code" : "zensanex.create_room");
            createButton = method_37063(PeerlessTheme.primaryButton(buttonLabel, contentX, panelY + 106, buttonWidth, 22, button -> {
                // The action is chosen from hostRoomCode at click time, not at layout time, so the
                // same button copies once a room exists.
                if (P2PManager.hostRoomCode() != null) {
                    copyHostCodeToClipboard();
                } else {
                    createRoom();
                }
            }));
            settingsButton = method_37063(PeerlessTheme.button(
                    class_2561.method_43471("zensanex.host_settings"),
                    contentX + buttonWidth + 6,
                    panelY + 106,
                    contentWidth - buttonWidth - 6,
                    22,
                    button -> {
                        P2PHostSettingsScreen settings = new P2PHostSettingsScreen(this);
                        settings.prepareTransition(1);
                        field_22787.method_1507(settings);
                    }));
            method_48265(createButton);
        } else {
            method_48265(roomCode);
            // joinButton and cancelButton share the same spot at panelY + 106; setRequestInFlight
            // sets field_22764 on one to the opposite of the other's value in join mode.
            joinButton = method_37063(PeerlessTheme.primaryButton(
                    class_2561.method_43471("zensanex.join_room"), contentX, panelY + 106, contentWidth, 22, button -> joinRoom()));
            cancelButton = method_37063(PeerlessTheme.button(
                    class_2561.method_43471("zensanex.cancel"), contentX, panelY + 106, contentWidth, 22, button -> cancelConnection()));
            cancelButton.field_22764 = false;

            // Keeps the index inside the list after removals: with 5 rooms the largest start is 3,
            // and if the list shrinks to 4 an index of 3 becomes 2.
            if (recentRooms.size() > 2) {
                historyScrollIndex = Math.max(0, Math.min(recentRooms.size() - 2, historyScrollIndex));
            } else {
                historyScrollIndex = 0;
            }

            int historyY = panelY + 128;
            // A scrollbar is drawn only with more than two rooms, and the rows then leave 8 px on
            // the right for it.
            boolean hasScrollbar = recentRooms.size() > 2;
            int rightPadding = hasScrollbar ? 8 : 0;

            for (int i = 0; i < historyCount; i++) {
                int roomIndex = historyScrollIndex + i;
                // Guards the case where the clamped start plus the row number runs past the list
                // end.
                if (roomIndex >= recentRooms.size()) break;
                
                PeerlessRoomHistory.RoomEntry entry = recentRooms.get(roomIndex);
                String code = entry.code();
                int entryY = historyY + (i * 22);
                
                // Filled star for favourites, hollow star otherwise; clicking toggles and
                // rebuilds.
                String starIcon = entry.favorite() ? "★" : "☆";
                class_4185 starBtn = method_37063(PeerlessTheme.button(
                        class_2561.method_43470(starIcon),
                        contentX, entryY, 20, 20,
                        b -> {
                            PeerlessRoomHistory.toggleFavorite(code);
                            // Rebuilding redraws the star and may reorder rows while keeping the
                            // typed code.
                            rebuildWithPreservedCode();
                        }
                ));
                starBtn.method_47400(class_7919.method_47407(class_2561.method_43471("zensanex.favorite_tooltip")));
                historyButtons.add(starBtn);

                // Leaves 22 px on the left for the star and 22 px on the right for delete:
                // contentWidth 268 with a scrollbar gives 268 - 44 - 8 = 216.
                int codeBtnWidth = contentWidth - 44 - rightPadding;
                class_4185 codeBtn = method_37063(PeerlessTheme.button(
                        class_2561.method_43470(code),
                        contentX + 22, entryY, codeBtnWidth, 20,
                        b -> {
                            // Quick join writes the stored code into the field first because
                            // joinRoom reads its input from there.
                            roomCode.method_1852(code);
                            joinRoom();
                        }
                ));
                codeBtn.method_47400(class_7919.method_47407(class_2561.method_43471("zensanex.quick_join")));
                historyButtons.add(codeBtn);

                class_4185 delBtn = method_37063(PeerlessTheme.button(
                        class_2561.method_43470("✖"),
                        contentX + contentWidth - 20 - rightPadding, entryY, 20, 20,
                        b -> {
                            PeerlessRoomHistory.removeRoom(code);
                            // After a removal the index steps back when it now points at or past
                            // the last pair: 4 rooms with index 2, remove one, 3 rooms remain, 2
                            // >= 2, so index becomes 1 and rows 1 and 2 show.
                            if (historyScrollIndex > 0 && historyScrollIndex >= PeerlessRoomHistory.getRooms().size() - 1) {
                                historyScrollIndex = Math.max(0, historyScrollIndex - 1);
                            }
                            rebuildWithPreservedCode();
                        }
                ));
                delBtn.method_47400(class_7919.method_47407(class_2561.method_43471("zensanex.remove_tooltip")));
                historyButtons.add(delBtn);
            }
        }
        // Recreated widgets take the state of a request that is still in flight.
        setRequestInFlight(requestInFlight);

        // The back button sits below any history rows, so it moves down by historyOffset.
        int backButtonY = panelY + 134 + historyOffset;
        method_37063(PeerlessTheme.button(
                class_2561.method_43471("zensanex.back"), contentX, backButtonY, contentWidth, 20,
                button -> method_25419()));
    }

    /**
     * Captures the field text before method_41843 and writes it back into roomCode afterwards, so
     * typed input survives rebuilds caused by history and scroll actions; a blank text is not
     * written back.
     */
    private void rebuildWithPreservedCode() {
        String currentCode = roomCode != null ? roomCode.method_1882() : "";
        method_41843();
        if (roomCode != null && !currentCode.isBlank()) {
            roomCode.method_1852(currentCode);
        }
    }

    /**
     * Both scroll entry points use only the vertical amount and share onMouseScroll.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return onMouseScroll(verticalAmount);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        return onMouseScroll(delta);
    }

    /**
     * Returns true only when the index actually moved: with 5 rooms and index 3, a negative delta
     * gives min(3, 4) = 3, nothing changes and false is returned so the event can be handled
     * elsewhere.
     */
    private boolean onMouseScroll(double delta) {
        if (canCreateRoom) return false;
        List<PeerlessRoomHistory.RoomEntry> rooms = PeerlessRoomHistory.getRooms();
        if (rooms.size() <= 2) return false;
        
        int oldIndex = historyScrollIndex;
        // Negative delta moves toward later entries, positive toward earlier ones, one row per
        // event whatever the magnitude.
        if (delta < 0) {
            historyScrollIndex = Math.min(rooms.size() - 2, historyScrollIndex + 1);
        } else if (delta > 0) {
            historyScrollIndex = Math.max(0, historyScrollIndex - 1);
        }
        
        if (historyScrollIndex != oldIndex) {
            rebuildWithPreservedCode();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        // Enter runs the same action as the primary button for the current mode and is always
        // consumed.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (canCreateRoom) {
                if (P2PManager.hostRoomCode() != null) {
                    copyHostCodeToClipboard();
                } else {
                    createRoom();
                }
            } else {
                joinRoom();
            }
            return true;
        }
        // Escape closes through method_25419 only when method_25422 returns true, so the cleanup
        // there runs before returning to parent.
        if (key == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return super.method_25404(key, scancode, modifiers);
    }

    private void copyHostCodeToClipboard() {
        String code = P2PManager.hostRoomCode();
        // Falls back to the field text when no hosted code exists; with both blank nothing is
        // copied and no feedback is shown.
        if (code == null || code.isBlank()) {
            code = roomCode != null ? roomCode.method_1882() : null;
        }
        if (code == null || code.isBlank()) return;
        try {
            if (field_22787 != null && field_22787.field_1774 != null) {
                // Clipboard write errors are swallowed, but the flash, label and message below
                // still run.
                field_22787.field_1774.method_1455(code);
            }
        } catch (Throwable ignored) {}
        if (roomCode instanceof PeerlessTheme.ThemedEditBox themed) {
            themed.flashClipboard();
        }
        // Show feedback for 1.5 seconds
        copiedFeedbackUntil = class_156.method_658() + 1500;
        if (createButton != null) {
            createButton.method_25355(class_2561.method_43471("zensanex.copied"));
        }
        try {
            if (field_22787 != null && field_22787.field_1705 != null && field_22787.field_1705.method_1743() != null) {
                // Sends the zensanex.code_copied message with the code through field_1705,
                // checking each link for null and swallowing any error.
                field_22787.field_1705.method_1743().method_1812(class_2561.method_43469("zensanex.code_copied", code));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Publishes the singleplayer server as a room: prepares settings and authentication, opens the
     * server when needed, registers with signaling, then starts hosting. Each failure path resets
     * the authentication it applied.
     */
    private void createRoom() {
        if (requestInFlight) {
            return;
        }
        String existingCode = P2PManager.hostRoomCode();
        // A room already exists, so the screen reports its status rather than creating a second
        // one.
        if (existingCode != null) {
            updateP2PStatus("capacity", existingCode);
            return;
        }

        class_310 minecraft = class_310.method_1551();
        class_1132 server = minecraft.method_1576();
        if (server == null) {
            status = class_2561.method_43471("zensanex.singleplayer_required");
            uiState = UiState.ERROR;
            return;
        }
        // When method_3860 is already true its own port is reused; otherwise a port from
        // class_3521.method_15302 is passed to method_3763.
        int port = server.method_3860() ? server.method_3756() : class_3521.method_15302();
        P2PHostSettings.sync(server);
        // The pre-increment gives this request a fresh number that the callback checks against
        // createAttempt.
        final long attempt = ++createAttempt;
        // Authentication is applied before anything is opened or published, and the returned owner
        // is kept so only this request's setup is reset later.
        final long authOwner = P2PHostSettings.applyAuthenticationBeforePublish(server);
        pendingHostServer = server;
        pendingHostAuthOwner = authOwner;
        if (!server.method_3860()
                && !server.method_3763(P2PHostSettings.gameMode(server), P2PHostSettings.commands(server), port)) {
            // Opening failed, so the pending authentication is reset and createAttempt moves on.
            cancelPendingHostCreation();
            status = class_2561.method_43471("zensanex.server_open_failed");
            uiState = UiState.ERROR;
            return;
        }
        P2PHostSettings.applyLive(server);
        setRequestInFlight(true);
        status = class_2561.method_43471("zensanex.registering");
        uiState = UiState.WORKING;
        // Reports at least one player to signaling even if the count is 0.
        int onlinePlayers = Math.max(1, server.method_3760().method_14574());
        SignalingClient.createRoom(server.method_3756(), onlinePlayers).whenComplete((room, error) -> minecraft.execute(() -> {
            // The reply is stale if a newer attempt started, the server changed, another screen is
            // open or the authentication owner is no longer current; a room created anyway is
            // closed and authentication reset.
            if (attempt != createAttempt || minecraft.method_1576() != server || minecraft.field_1755 != this
                    || !PeerlessAuthentication.isCurrent(server, authOwner)) {
                if (room != null) closeUnusedRoom(room);
                PeerlessAuthentication.reset(server, authOwner);
                // Only the latest attempt clears the shared flags; an older reply must not unlock
                // a newer request still running.
                if (attempt == createAttempt) {
                    pendingHostServer = null;
                    setRequestInFlight(false);
                }
                return;
            }
            pendingHostServer = null;
            setRequestInFlight(false);
            // A signaling error resets authentication and maps the error code to a message through
            // signalingError.
            if (error != null) {
                PeerlessAuthentication.reset(server, authOwner);
                ZensaNexMod.LOGGER.warn("Could not create signaling room", error);
                status = signalingError(error);
                uiState = UiState.ERROR;
                return;
            }
            roomCode.method_1852(room.code());
            try {
                // The state callback looks up whichever screen is open when it fires instead of
                // holding this one, so reports reach a newly opened ZensaNexScreen and are dropped
                // while another screen is shown.
                P2PManager.host(room, server.method_3756(), onlinePlayers, state -> {
                    class_310 mc = class_310.method_1551();
                    mc.execute(() -> {
                        class_437 current = mc.field_1755;
                        if (current instanceof ZensaNexScreen activeScreen) {
                            activeScreen.updateP2PStatus(state, P2PManager.hostRoomCode());
                        }
                    });
                });
            } catch (Throwable transportError) {
                // Hosting could not start, so the authentication is reset and the just-registered
                // room is closed again.
                PeerlessAuthentication.reset(server, authOwner);
                closeUnusedRoom(room);
                ZensaNexMod.LOGGER.error("Could not start P2P host", transportError);
                status = class_2561.method_43471("zensanex.p2p_failed");
                uiState = UiState.ERROR;
            }
        }));
    }

    /**
     * Closing is not awaited; a failure is only logged at debug level.
     */
    private static void closeUnusedRoom(SignalingClient.CreatedRoom room) {
        SignalingClient.closeRoom(room.code(), room.token()).exceptionally(error -> {
            ZensaNexMod.LOGGER.debug("Could not close unused signaling room", error);
            return null;
        });
    }

    private void cancelPendingHostCreation() {
        // Incrementing first makes any signaling reply still in flight fail the attempt check in
        // createRoom.
        createAttempt++;
        class_1132 server = pendingHostServer;
        pendingHostServer = null;
        // Nothing is reset when no creation is pending; pendingHostServer is cleared before the
        // reset so a second call does nothing.
        if (server != null) {
            PeerlessAuthentication.reset(server, pendingHostAuthOwner);
        }
    }

    /**
     * Validates and formats the code, then releases any earlier guest before looking the room up,
     * so only one guest reservation is held while starting a join.
     */
    private void joinRoom() {
        if (requestInFlight) {
            return;
        }
        // The counter moves even when validation fails below, so any reply still pending from
        // before no longer matches.
        final long attempt = ++joinAttempt;
        // The typed text is normalized, validated, and then written back in its formatted form.
        String code = RoomCode.normalize(roomCode.method_1882());
        if (!RoomCode.isValid(code)) {
            status = class_2561.method_43471("zensanex.code_invalid");
            uiState = UiState.ERROR;
            return;
        }
        final String formattedCode = RoomCode.format(code);
        roomCode.method_1852(formattedCode);
        setRequestInFlight(true);
        status = class_2561.method_43471("zensanex.registering");
        uiState = UiState.WORKING;

        class_310 minecraft = class_310.method_1551();
        // The server object at request time; a reply arriving after it changed is treated as
        // stale.
        final Object joiningWorld = minecraft.method_1576();
        P2PManager.releaseGuest()
                .thenCompose(ignored -> SignalingClient.findRoom(formattedCode))
                .whenComplete((room, error) -> minecraft.execute(() -> {
                    // A stale reply gives back any reservation it obtained; only the current
                    // attempt clears requestInFlight.
                    if (attempt != joinAttempt || minecraft.field_1755 != this || minecraft.method_1576() != joiningWorld) {
                        if (room != null) releaseUnusedGuest(room);
                        if (attempt == joinAttempt) setRequestInFlight(false);
                        return;
                    }
                    if (error != null) {
                        setRequestInFlight(false);
                        ZensaNexMod.LOGGER.warn("Could not find signaling room", error);
                        status = signalingError(error);
                        uiState = UiState.ERROR;
                        return;
                    }
                    // The room must report exactly the Minecraft version string fixed here;
                    // otherwise the reservation is released and the reported version is shown.
                    if (!"1.20.1".equals(room.minecraftVersion())) {
                        setRequestInFlight(false);
                        status = class_2561.method_43469("zensanex.minecraft_version_mismatch", room.minecraftVersion());
                        uiState = UiState.ERROR;
                        releaseUnusedGuest(room);
                        return;
                    }
                    // The mod version must also match exactly, with the same release-and-report
                    // handling.
                    if (!SignalingClient.currentModVersion().equals(room.modVersion())) {
                        setRequestInFlight(false);
                        status = class_2561.method_43469("zensanex.mod_version_mismatch", room.modVersion());
                        uiState = UiState.ERROR;
                        releaseUnusedGuest(room);
                        return;
                    }
                    try {
                        PeerlessRoomHistory.recordRoom(formattedCode, "Peerless Room");
                        // A one-element array lets both callbacks read the session id that join
                        // returns; until myGuestSession is assigned below the ids differ and any
                        // callback is ignored.
                        final long[] ownedSession = {-1L};
                        ownedSession[0] = P2PManager.join(room, localPort -> minecraft.execute(() -> {
                            if (attempt != joinAttempt || minecraft.field_1755 != this
                                    || minecraft.method_1576() != joiningWorld
                                    || ownedSession[0] != myGuestSession
                                    || !P2PManager.isGuestSessionCurrent(ownedSession[0])) return;
                            // The local proxy port is ready, so the request ends and the game
                            // connects through it.
                            setRequestInFlight(false);
                            connectToLocalProxy(localPort, room.code());
                        }), state -> minecraft.execute(() -> {
                            if (attempt != joinAttempt || ownedSession[0] != myGuestSession || minecraft.field_1755 != this
                                    || minecraft.method_1576() != joiningWorld) return;
                            // failed and room_closed end the attempt; every other state keeps the
                            // request open.
                            boolean terminal = "failed".equals(state) || "room_closed".equals(state);
                            // Once this session is no longer current, only terminal states get
                            // through, and only while no other guest is negotiating or connected.
                            if (!P2PManager.isGuestSessionCurrent(ownedSession[0])
                                    && (!terminal || P2PManager.isNegotiating() || P2PManager.isGuestConnected())) return;
                            if (terminal) setRequestInFlight(false);
                            updateP2PStatus(state, room.code());
                        }));
                        myGuestSession = ownedSession[0];
                        // Called again after join returns to keep the flag and the cancel button
                        // state set for the running session.
                        setRequestInFlight(true);
                    } catch (Throwable transportError) {
                        // Starting the guest threw, so the reservation from findRoom is released
                        // and the error shown.
                        releaseUnusedGuest(room);
                        ZensaNexMod.LOGGER.error("Could not start P2P guest", transportError);
                        setRequestInFlight(false);
                        status = class_2561.method_43471("zensanex.p2p_failed");
                        uiState = UiState.ERROR;
                    }
                }));
    }

    /**
     * Release is not awaited; failures are only logged at debug level.
     */
    private static void releaseUnusedGuest(SignalingClient.RoomInfo room) {
        SignalingClient.leaveRoom(room.code(), room.token()).exceptionally(error -> {
            ZensaNexMod.LOGGER.debug("Could not release unused guest reservation", error);
            return null;
        });
    }

    private void cancelConnection() {
        // Bumping the counter makes every pending callback for the cancelled join return without
        // effect.
        joinAttempt++;
        P2PManager.releaseGuest(myGuestSession);
        myGuestSession = -1L;
        setRequestInFlight(false);
        status = class_2561.method_43471("zensanex.cancelled");
        uiState = UiState.IDLE;
    }

    /**
     * Create, settings and history buttons get field_22763 = !requestInFlight; joinButton's
     * field_22764 is !requestInFlight and cancelButton's is requestInFlight && !canCreateRoom,
     * while cancelButton's field_22763 is always true. Null buttons are skipped, so this works in
     * either mode.
     */
    private void setRequestInFlight(boolean requestInFlight) {
        this.requestInFlight = requestInFlight;
        if (createButton != null) {
            createButton.field_22763 = !requestInFlight;
        }
        if (joinButton != null) {
            joinButton.field_22764 = !requestInFlight;
        }
        if (cancelButton != null) {
            cancelButton.field_22764 = requestInFlight && !canCreateRoom;
            cancelButton.field_22763 = true;
        }
        if (settingsButton != null) {
            settingsButton.field_22763 = !requestInFlight;
        }
        for (class_4185 btn : historyButtons) {
            btn.field_22763 = !requestInFlight;
        }
    }

    private static class_2561 signalingError(Throwable error) {
        // Known error codes get their own message; any other code, including unknown ones, shows
        // zensanex.signaling_failed.
        return switch (SignalingClient.errorCode(error)) {
            case "room_not_found" -> class_2561.method_43471("zensanex.room_not_found");
            case "room_full" -> class_2561.method_43471("zensanex.room_full");
            case "room_capacity_reached" -> class_2561.method_43471("zensanex.room_capacity");
            default -> class_2561.method_43471("zensanex.signaling_failed");
        };
    }

    private void updateP2PStatus(String state, String code) {
        // In host mode a new, different code replaces the field text and is copied to the
        // clipboard at once; the same code does nothing here.
        if (canCreateRoom && roomCode != null && code != null && !code.isBlank() && !code.equals(roomCode.method_1882())) {
            roomCode.method_1852(code);
            roomCode.method_47400(class_7919.method_47407(class_2561.method_43471("zensanex.click_to_copy")));
            copyHostCodeToClipboard();
        }
        // Host mode shows the slot summary for waiting, capacity, recovered and connected states;
        // join mode shows per-state text. Any unlisted state shows zensanex.p2p_failed.
        status = switch (state) {
            case "waiting", "capacity" -> canCreateRoom
                    ? hostRoomStatus(code)
                    : class_2561.method_43469("zensanex.waiting_for_friend", code);
            case "negotiating" -> class_2561.method_43471("zensanex.p2p_connecting");
            case "degraded" -> class_2561.method_43471("zensanex.p2p_degraded");
            case "retrying" -> class_2561.method_43471("zensanex.p2p_relay_fallback");
            case "room_closed" -> class_2561.method_43471("zensanex.room_not_found");
            case "recovered" -> hostRoomStatus(code);
            case "connected" -> canCreateRoom
                    ? hostRoomStatus(code)
                    : class_2561.method_43471("zensanex.p2p_connected");
            case "connected_relay" -> canCreateRoom
                    ? hostRoomStatus(code)
                    : class_2561.method_43471("zensanex.p2p_connected_relay");
            default -> class_2561.method_43471("zensanex.p2p_failed");
        };
        // Any state not listed, including failed and room_closed, sets ERROR; room_closed
        // therefore shows room_not_found in the error colour.
        uiState = switch (state) {
            case "waiting", "negotiating", "retrying", "degraded" -> UiState.WORKING;
            case "connected", "connected_relay", "capacity", "recovered" -> UiState.SUCCESS;
            default -> UiState.ERROR;
        };
    }

    private static class_2561 hostRoomStatus(String code) {
        // Remaining guest slots are read from P2PManager when the text is built, so the number is
        // current at that moment.
        return class_2561.method_43469("zensanex.room_active_slots", code, P2PManager.hostRemainingGuestSlots());
    }

    /**
     * Connects to the loopback proxy port produced by the guest session; parent is passed along
     * with the address.
     */
    private void connectToLocalProxy(int localPort, String code) {
        ZensaNexMod.LOGGER.info("P2P is connecting Minecraft to local proxy 127.0.0.1:{}", localPort);
        class_639 address = new class_639("127.0.0.1", localPort);
        class_642 server = new class_642("P2P " + code, address.toString(), true);
        class_412.method_36877(parent, class_310.method_1551(), address, server, false);
    }

    public void prepareReturnTransition() {
        animation.setSlideDirection(-1);
    }

    @Override
    public void method_25419() {
        joinAttempt++;
        cancelPendingHostCreation();
        if (!canCreateRoom && myGuestSession != -1L) {
            P2PManager.releaseGuest(myGuestSession);
            myGuestSession = -1L;
        }
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Clicks during the opening guard are dropped without reaching any widget.
        if (class_156.method_658() < mouseInputEnabledAt) {
            return false;
        }
        // In host mode clicking the read-only code field copies the hosted code.
        if (canCreateRoom && P2PManager.hostRoomCode() != null && roomCode != null && roomCode.method_25405(mouseX, mouseY)) {
            copyHostCodeToClipboard();
            return true;
        }
        if (!canCreateRoom) {
            List<PeerlessRoomHistory.RoomEntry> rooms = PeerlessRoomHistory.getRooms();
            if (rooms.size() > 2) {
                int contentX = panelX + 16;
                int contentWidth = panelWidth - 32;
                int scrollX = contentX + contentWidth - 1;
                int scrollY = panelY + 128;
                // Matches the two history rows: the first starts at panelY + 128, the second 22 px
                // lower and 20 px tall, giving 42.
                int scrollHeight = 42;
                // The scrollbar hit area is 14 px wide around the track, right of the delete
                // buttons. A click in the upper half scrolls up, and a click in the lower half
                // scrolls down.
                if (mouseX >= scrollX - 6 && mouseX <= scrollX + 8 && mouseY >= scrollY && mouseY <= scrollY + scrollHeight) {
                    if (mouseY < scrollY + scrollHeight / 2) {
                        onMouseScroll(1);
                    } else {
                        onMouseScroll(-1);
                    }
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Overridden with no body; method_25394 calls the superclass version itself before the frame
     * begins.
     */
    @Override
    public void method_25420(@NotNull class_332 graphics) {
    }

    @Override
    public void method_25394(@NotNull class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The create button label is recomputed every frame from hostRoomCode and
        // copiedFeedbackUntil, which is how the copied label ends.
        if (canCreateRoom && createButton != null) {
            if (P2PManager.hostRoomCode() != null) {
                if (class_156.method_658() < copiedFeedbackUntil) {
                    createButton.method_25355(class_2561.method_43471("zensanex.copied"));
                } else {
                    createButton.method_25355(class_2561.method_43471("zensanex.copy_code"));
                }
            } else {
                createButton.method_25355(class_2561.method_43471("zensanex.create_room"));
            }
        }
        super.method_25420(graphics);
        PeerlessTheme.beginFrame(animation, method_25396(), panelX, panelY, panelWidth, panelHeight);
        // endFrame runs in finally so every beginFrame is paired with it even if drawing throws.
        try {
            int centerX = field_22789 / 2;
            PeerlessTheme.drawCard(graphics, panelX, panelY, panelWidth, panelHeight);
            super.method_25394(graphics, mouseX, mouseY, partialTick);

            if (!canCreateRoom) {
                List<PeerlessRoomHistory.RoomEntry> rooms = PeerlessRoomHistory.getRooms();
                if (rooms.size() > 2) {
                    int contentX = panelX + 16;
                    int contentWidth = panelWidth - 32;
                    // The 3 px track sits 4 px in from the right edge of the content area, in the
                    // space the history rows leave free.
                    int scrollX = PeerlessTheme.layoutX(contentX + contentWidth - 4);
                    int scrollY = PeerlessTheme.layoutY(panelY + 128);
                    int scrollHeight = 42;
                    graphics.method_25294(scrollX, scrollY, scrollX + 3, scrollY + scrollHeight, 0xFF2A180E); // dark track
                    int maxScroll = rooms.size() - 2;
                    // The thumb shows two of the rooms, with an 8 px minimum: 4 rooms give 42 * 2
                    // / 4 = 21, 12 rooms give 7 and are raised to 8.
                    int thumbHeight = Math.max(8, scrollHeight * 2 / rooms.size());
                    // maxScroll is at least 1 because this block needs more than two rooms; with 4
                    // rooms, thumb 21 and index 1, the thumb sits at scrollY + 21 * 1 / 2 =
                    // scrollY + 10.
                    int thumbY = scrollY + (scrollHeight - thumbHeight) * historyScrollIndex / maxScroll;
                    graphics.method_25294(scrollX, thumbY, scrollX + 3, thumbY + thumbHeight, PeerlessTheme.PEAR_ORANGE); // orange thumb
                }
            }
            class_2561 subtitle = class_2561.method_43471(canCreateRoom ? "zensanex.host_subtitle" : "zensanex.join_subtitle");
            PeerlessTheme.drawHeader(graphics, field_22793, field_22785, subtitle, centerX, panelX, panelY, panelWidth,
                    uiState == UiState.WORKING, uiState.color);
            graphics.method_51439(field_22793, class_2561.method_43471("zensanex.room_code"),
                    PeerlessTheme.layoutX(panelX + 16), PeerlessTheme.layoutY(panelY + 58), PeerlessTheme.TEXT_MUTED, true);
            // An empty status shows the idle hint for the current mode.
            class_2561 visibleStatus = status.getString().isEmpty()
                    ? class_2561.method_43471(canCreateRoom ? "zensanex.host_idle" : "zensanex.join_idle")
                    : status;
            // The status box and note below move down with historyOffset so they stay under the
            // history rows and back button.
            PeerlessTheme.drawStatus(graphics, field_22793, visibleStatus, panelX + 16, panelY + 90 + 73 + historyOffset, panelWidth - 32, 31,
                    uiState.color, uiState == UiState.WORKING);
            int noteY = panelY + 90 + 111 + historyOffset;
            class_2561 note = class_2561.method_43471("zensanex.direct_note");
            graphics.method_51439(field_22793, note, PeerlessTheme.layoutX(centerX) - field_22793.method_27525(note) / 2,
                    PeerlessTheme.layoutY(noteY), PeerlessTheme.TEXT_FAINT, true);
        } finally {
            PeerlessTheme.endFrame();
        }
    }
}
