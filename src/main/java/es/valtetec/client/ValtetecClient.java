/*
 * Wires the Valtetec menu into the client: one tick handler, one two-way payload channel, join and
 * disconnect callbacks and a status command, all sharing the static state below. On join the
 * client sends a hello and moves to NEGOTIATING (or UNAVAILABLE if the channel cannot be sent on,
 * with a retry every 20 ticks). The acknowledgement sets COMPATIBLE or INCOMPATIBLE, and a
 * compatible one requests a full sync and a HUD sync. Full-sync JSON fills the player data,
 * tracked quest, HUD state and tracker catalogue, and screens read these through the static
 * getters. Disconnect clears every piece of this state so the next session starts from
 * DISCONNECTED.
 */
package es.valtetec.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only entry point for the Valtetec menu.
 */
@Environment(EnvType.CLIENT)
public final class ValtetecClient implements ClientModInitializer {
    /**
     * Used both as the logger name and as the namespace of the key-category identifier built in
     * onInitializeClient.
     */
    public static final String MOD_ID = "valtetec_client";
    /**
     * Sent in the handshake hello and echoed in the danmachiclient command feedback and the init
     * log line.
     */
    public static final String MOD_VERSION = "0.23.0";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Volatile so a read from any thread sees the latest write. Join sets NEGOTIATING or
     * UNAVAILABLE, a hello acknowledgement sets COMPATIBLE or INCOMPATIBLE, and disconnect returns
     * it to DISCONNECTED.
     */
    private static volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Raw JSON of the last full sync; null until the first one arrives and again after disconnect.
     */
    private static volatile String latestPlayerDataJson = null;
    /**
     * Set by FALNA_PREVIEW_DATA, and cleared to null by FALNA_UPDATE_RESULT and by disconnect.
     */
    private static volatile String latestFalnaPreviewJson = null;
    /**
     * Rebuilt from each full sync; null when the sync has no target, when parsing throws, after a
     * level change and after disconnect.
     */
    private static volatile TrackedQuest currentTrackedQuest = null;
    /**
     * Catalogue from the full sync. It is kept independently from
     * {@code currentTrackedQuest} so selecting a different active target does not erase it.
     */
    private static volatile List<TrackerTarget> trackerTargets = List.of();

    /**
     * Counts ticks while COMPATIBLE; a HUD sync is requested each time it reaches 10, so roughly
     * every tenth tick.
     */
    private static int hudSyncTicks = 0;
    /**
     * Counts ticks while UNAVAILABLE; at 20 or more the handshake is retried, provided the channel
     * can now be sent on.
     */
    private static int handshakeRetryTicks = 0;
    /**
     * Reference to the last field_1687 value seen by the tick handler. Null means nothing has been
     * seen yet, so the first non-null value after a join is not treated as a level change.
     */
    private static Object lastObservedLevel = null;
    /**
     * Assigned once in onInitializeClient; every accessor checks for null so calls made before
     * that return defaults.
     */
    private static class_304 menuKey;
    /**
     * Shared by the tick handler and acceptMenuBindingPressInsideScreen, so one physical press
     * toggles the menu at most once whichever path sees it.
     */
    private static final MenuPressLatch MENU_PRESS_LATCH = new MenuPressLatch();

    @Override
    public void onInitializeClient() {
        // MCEF is configured before anything else is registered, so the preload setting is applied
        // before the first tick can call PorterWebLayer.prewarm.
        configureMcef();

        // The same category object is passed to UiTrialCommands.register, so its bindings are
        // grouped with the menu key.
        class_304.class_11900 valtetecCategory = class_304.class_11900.method_74698(
                class_2960.method_60655(MOD_ID, "valtetec"));
        // Tab is the default; menuKeyName reports "TAB" if this registration has not happened yet.
        menuKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.valtetec_client.open_menu",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_TAB,
                valtetecCategory));
        UiTrialCommands.register(valtetecCategory);

        // Runs at the end of every client tick. Level-change cleanup happens before the
        // navigation, trail and dialogue ticks, so those never work on targets that belong to the
        // previous level.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            UiTrialCommands.tick(client);
            DiverCraftServerConnector.tick(client);
            if (client.field_1687 != null
                    && client.field_1724 != null
                    && isValtetecModeActive()) {
                // Prewarming is gated on isValtetecModeActive, so nothing is prewarmed on servers
                // that did not complete the handshake or have not synced yet.
                PorterWebLayer.prewarm();
            }

            // The counter only advances while the state is UNAVAILABLE and the earlier checks
            // pass, because of short-circuit evaluation. Once it reaches 20 it keeps growing if
            // canSend is still false, so from then on canSend is checked every tick until it
            // succeeds. The reset to 0 happens only when the retry is actually sent.
            if (connectionState == ConnectionState.UNAVAILABLE
                    && client.field_1724 != null
                    && client.method_1562() != null
                    && ++handshakeRetryTicks >= 20
                    && ClientPlayNetworking.canSend(MainPayload.TYPE)) {
                handshakeRetryTicks = 0;
                beginHandshake();
            }

            // A level change is detected by reference inequality. Requiring lastObservedLevel to
            // be non-null keeps the first join from counting, and requiring field_1687 to be
            // non-null keeps a brief null from counting.
            if (client.field_1687 != null && lastObservedLevel != null && client.field_1687 != lastObservedLevel) {
                ValtetecHudState.reset();
                currentTrackedQuest = null;
                trackerTargets = List.of();
                ValtetecNavigationManager.reset();
                // Resync is only requested when already COMPATIBLE; otherwise the hello
                // acknowledgement requests both syncs once it arrives.
                if (connectionState == ConnectionState.COMPATIBLE) {
                    requestSync();
                    requestHudSync();
                }
                NpcDialogueScreen.clear();
                // Valtetec screens are closed because their data belongs to the previous level.
                if (client.field_1755 instanceof ValtetecMenuScreen
                        || client.field_1755 instanceof ValtetecMapScreen
                        || client.field_1755 instanceof UiTrialScreen) {
                    client.method_1507(null);
                }
            }
            // Recorded after the comparison, including null, so the next tick compares against
            // this tick's value.
            lastObservedLevel = client.field_1687;

            ValtetecNavigationManager.tick(client);
            ValtetecTrailEffects.tick(client);
            NpcDialogueScreen.tickCurrent(client);

            // Looping until method_1436 returns false drains every queued click and folds them
            // into one flag, so several clicks within one tick give a single toggle.
            boolean menuClickQueued = false;
            while (menuKey.method_1436()) {
                menuClickQueued = true;
            }
            // The latch decides whether this tick counts as a new press. If it does, any open
            // Valtetec screen is closed; otherwise the menu opens only when no screen is open and
            // Valtetec mode is active.
            if (MENU_PRESS_LATCH.update(menuKey.method_1434(), menuClickQueued)) {
                if (client.field_1755 instanceof ValtetecMenuScreen
                        || client.field_1755 instanceof ValtetecMapScreen
                        || client.field_1755 instanceof UiTrialScreen) {
                    client.method_1507(null);
                } else if (client.field_1687 != null && client.field_1724 != null && client.field_1755 == null
                        && isValtetecModeActive()) {
                    client.method_1507(new ValtetecMenuScreen());
                }
            }

            // Example: while COMPATIBLE with both fields present, the counter goes 1 through 9
            // without effect, reaches 10, resets to 0 and sends one HUD sync request.
            if (connectionState == ConnectionState.COMPATIBLE
                    && client.field_1724 != null
                    && client.field_1687 != null
                    && ++hudSyncTicks >= 10) {
                hudSyncTicks = 0;
                requestHudSync();
            }
        });

        // The codec is registered for both directions before the receiver, because the same
        // MainPayload type carries client requests and server replies.
        PayloadTypeRegistry.playC2S().register(MainPayload.TYPE, MainPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MainPayload.TYPE, MainPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(MainPayload.TYPE,
                (payload, context) -> handleServerPayload(payload));

        // Without the channel the state becomes UNAVAILABLE and the tick handler retries later.
        // Otherwise the handshake starts and prewarm is queued on the client thread through
        // execute.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ClientPlayNetworking.canSend(MainPayload.TYPE)) {
                connectionState = ConnectionState.UNAVAILABLE;
                handshakeRetryTicks = 0;
                LOGGER.warn("The server does not expose the {} channel; vanilla menus remain available",
                        MainPayload.CHANNEL);
                return;
            }
            beginHandshake();
            client.execute(PorterWebLayer::prewarm);
        });

        ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> {
                    // Clears every static field and every helper's state that a session can fill,
                    // so data from one server never reaches the next connection.
                    ValtetecProtocol.reset();
                    connectionState = ConnectionState.DISCONNECTED;
                    PorterWebLayer.stopPrewarm();
                    UiTrialCommands.disconnect();
                    latestPlayerDataJson = null;
                    latestFalnaPreviewJson = null;
                    currentTrackedQuest = null;
                    trackerTargets = List.of();
                    hudSyncTicks = 0;
                    handshakeRetryTicks = 0;
                    lastObservedLevel = null;
                    MENU_PRESS_LATCH.reset();
                    ValtetecHudState.reset();
                    ValtetecNavigationManager.reset();
                    DiverCraftServerConnector.cancel();
                    NpcDialogueScreen.clear();
                });

        // The command only reports the mod version and the display name of the current connection
        // state, and always returns 1.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("danmachiclient")
                        .executes(context -> {
                            context.getSource().sendFeedback(class_2561
                                    .method_43470("ValtetecClient " + MOD_VERSION + " activo · conexión: "
                                            + connectionState.displayName()));
                            return 1;
                        })));

        // Renderers and screen hooks are registered after the networking setup; they read the
        // state through the static getters.
        ValtetecTrackerRenderer.register();
        ValtetecHudRenderer.register();
        NpcDialogueScreen.register();
        DiverCraftScreenController.register();

        LOGGER.info("Valtetec Client {} initialized; waiting for server handshake", MOD_VERSION);
    }

    /**
     * Disables MCEF's browser preload so no idle browser stays resident.
     */
    private static void configureMcef() {
        // Preload is switched off only when it is on. Any RuntimeException from MCEF is logged as
        // a warning, so client initialization continues without this setting.
        try {
            MCEFSettings settings = MCEF.getSettings();
            if (settings.isBrowserPreloadEnabled()) {
                settings.setBrowserPreloadEnabled(false);
            }
            LOGGER.info("MCEF browser preload disabled for the Valtetec interface");
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not apply the Valtetec MCEF performance profile", exception);
        }
    }

    public static ConnectionState connectionState() {
        return connectionState;
    }

    public static boolean isValtetecModeActive() {
        // Both conditions are needed: a compatible handshake alone does not activate menus until
        // ValtetecHudState.hasServerSync() also reports true.
        return connectionState == ConnectionState.COMPATIBLE && ValtetecHudState.hasServerSync();
    }

    public static String getLatestPlayerDataJson() {
        return latestPlayerDataJson;
    }

    public static TrackedQuest getCurrentTrackedQuest() {
        return currentTrackedQuest;
    }

    public static List<TrackerTarget> getTrackerTargets() {
        return trackerTargets;
    }

    public static boolean matchesMenuKey(class_11908 event) {
        // Returns false before the key is registered, so event handlers can call it at any time.
        return menuKey != null && menuKey.method_1417(event);
    }

    public static boolean matchesMenuMouse(class_11909 event) {
        // Mouse-button counterpart of matchesMenuKey, with the same false result before
        // registration.
        return menuKey != null && menuKey.method_1433(event);
    }

    /**
     * Applies the same one-shot, release-required policy to a menu binding pressed while Minecraft
     * has any screen open. Holding a bound key therefore cannot repeatedly open and close the menu.
     */
    static boolean acceptMenuBindingPressInsideScreen() {
        // Treats the call as a held press with a queued click. The latch therefore accepts it only
        // if the key was released since the last accepted press.
        return MENU_PRESS_LATCH.update(true, true);
    }

    public static String menuKeyName() {
        // The display text comes from method_16007 on the binding; "TAB" is returned before
        // registration.
        return menuKey == null ? "TAB" : menuKey.method_16007().getString();
    }

    /** Rebinds the menu key and saves the options. */
    public static void setMenuKey(class_3675.class_306 key) {
        // A null key, the field_16237 key or a call made before registration leaves the binding
        // unchanged and saves nothing.
        if (menuKey == null || key == null || key == class_3675.field_16237) {
            return;
        }
        menuKey.method_1422(key);
        // Ignore the currently held key until it is released, so the remap cannot toggle the menu.
        MENU_PRESS_LATCH.suppressUntilRelease();
        // method_1426 runs after the binding has changed and before the options are saved through
        // field_1690, which is skipped when field_1690 is null.
        class_304.method_1426();
        class_310 client = class_310.method_1551();
        if (client.field_1690 != null) {
            client.field_1690.method_1640();
        }
    }

    public static void requestSync() {
        // Like the other senders below, this silently does nothing when the channel cannot be sent
        // on.
        if (ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodeRequestSync()));
        }
    }

    private static void beginHandshake() {
        // Drops to UNAVAILABLE instead of sending, which lets the tick handler retry. The nonce is
        // handed to ValtetecProtocol.begin before the hello that carries it is sent.
        if (!ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            connectionState = ConnectionState.UNAVAILABLE;
            return;
        }
        connectionState = ConnectionState.NEGOTIATING;
        long nonce = ValtetecProtocol.newNonce();
        ValtetecProtocol.begin(nonce);
        ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodeHello(nonce, MOD_VERSION)));
        LOGGER.info("Sent Valtetec protocol v{} hello", ValtetecProtocol.VERSION);
    }

    public static void requestHudSync() {
        if (ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodeRequestHudSync()));
        }
    }

    public static void toggleTracking(String questId) {
        if (ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodeToggleTracking(questId)));
        }
    }

    public static void toggleNpcTracking(String npcId) {
        if (ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodeToggleNpcTracking(npcId)));
        }
    }

    public static void acceptQuest(String questId) {
        if (ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodeAcceptQuest(questId)));
        }
    }

    public static void notifyMenuOpened(String menuId) {
        if (ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodeMenuOpened(menuId)));
        }
    }

    public static void applyFalnaUpdate(String operationToken) {
        // Null or blank tokens are dropped without sending anything.
        if (operationToken != null && !operationToken.isBlank()
                && ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(
                    ValtetecProtocol.encodeApplyFalnaUpdate(operationToken)));
        }
    }

    public static void respondToNpcDialogue(String sessionId, String action) {
        // Only null values are rejected here; empty strings are still sent.
        if (sessionId != null && action != null && ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(
                    ValtetecProtocol.encodeNpcDialogueAction(sessionId, action)));
        }
    }

    /** Sends a porter action token to the server. */
    public static void porterAction(String action) {
        // The action must be non-blank and at most 256 characters; a 257-character action, for
        // example, is dropped silently.
        if (action != null && !action.isBlank() && action.length() <= 256
                && ClientPlayNetworking.canSend(MainPayload.TYPE)) {
            ClientPlayNetworking.send(new MainPayload(ValtetecProtocol.encodePorterAction(action)));
        }
    }

    /**
     * Forwards a physical left click to the NPC dialogue handling.
     */
    public static void handlePhysicalLeftDialogueClick() {
        // Hands the current client instance to the dialogue handler.
        NpcDialogueScreen.handlePhysicalLeftClick(class_310.method_1551());
    }

    public static String getLatestFalnaPreviewJson() {
        return latestFalnaPreviewJson;
    }

    private static void handleServerPayload(MainPayload payload) {
        // Dispatches on the message type. Each data branch decodes on the calling thread, then
        // queues screen updates on the client thread through execute. The current screen is read
        // again at that point, so a menu closed in between just misses the update. Any type not
        // listed falls through to the hello-acknowledgement decoder.
        int msgType = ValtetecProtocol.getMessageType(payload.data());
        if (msgType == ValtetecProtocol.SYNC_DATA) {
            try {
                String json = ValtetecProtocol.decodeSyncData(payload.data());
                // Static state is updated before the screen update is queued, so a menu opened
                // later still sees this sync through the getters.
                applyFullSyncState(json);
                class_310.method_1551().execute(() -> {
                    class_437 currentScreen = class_310.method_1551().field_1755;
                    if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                        menuScreen.updateData(json);
                    }
                });
            } catch (Exception e) {
                LOGGER.warn("Error al procesar paquete de sincronización: {}", e.getMessage());
            }
        } else if (msgType == ValtetecProtocol.HUD_SYNC_DATA) {
            try {
                // HUD data goes straight into ValtetecHudState with no screen update; decode or
                // apply failures are only logged.
                ValtetecHudState.updateFromHudSync(ValtetecProtocol.decodeHudSyncData(payload.data()));
            } catch (Exception e) {
                LOGGER.warn("Error al procesar la actualización del HUD: {}", e.getMessage());
            }
        } else if (msgType == ValtetecProtocol.FALNA_PREVIEW_DATA) {
            try {
                String json = ValtetecProtocol.decodeFalnaPreviewData(payload.data());
                // Stored before the screen is notified, so a menu opened afterwards can read it
                // through getLatestFalnaPreviewJson.
                latestFalnaPreviewJson = json;
                class_310.method_1551().execute(() -> {
                    class_437 currentScreen = class_310.method_1551().field_1755;
                    if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                        menuScreen.updateFalnaPreview(json);
                    }
                });
            } catch (Exception e) {
                LOGGER.warn("Error al procesar la previsualización de Falna: {}", e.getMessage());
            }
        } else if (msgType == ValtetecProtocol.FALNA_UPDATE_RESULT) {
            try {
                String json = ValtetecProtocol.decodeFalnaUpdateResult(payload.data());
                // A result clears the stored preview, so a menu opened afterwards does not show a
                // preview that has already been applied.
                latestFalnaPreviewJson = null;
                class_310.method_1551().execute(() -> {
                    class_437 currentScreen = class_310.method_1551().field_1755;
                    if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                        menuScreen.updateFalnaResult(json);
                    }
                });
            } catch (Exception e) {
                LOGGER.warn("Error al procesar el resultado de Falna: {}", e.getMessage());
            }
        } else if (msgType == ValtetecProtocol.NPC_DIALOGUE) {
            try {
                String json = ValtetecProtocol.decodeNpcDialogue(payload.data());
                class_310.method_1551().execute(() -> {
                    // This inner catch is needed because an exception thrown inside the queued
                    // lambda runs later on the client thread and never reaches the outer catch.
                    try {
                        NpcDialogueScreen.handlePayload(json);
                    } catch (RuntimeException exception) {
                        LOGGER.warn("Diálogo de NPC rechazado: {}", exception.getMessage());
                    }
                });
            } catch (Exception exception) {
                LOGGER.warn("Error al procesar el diálogo de NPC: {}", exception.getMessage());
            }
        } else if (msgType == ValtetecProtocol.PORTER_ACTION_RESULT) {
            try {
                String json = ValtetecProtocol.decodePorterActionResult(payload.data());
                class_310.method_1551().execute(() -> {
                    class_437 currentScreen = class_310.method_1551().field_1755;
                    if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                        menuScreen.updatePorterResult(json);
                    }
                });
            } catch (Exception exception) {
                LOGGER.warn("Error al procesar el resultado de porteadora: {}", exception.getMessage());
            }
        } else {
            try {
                // Any message type not matched above is decoded as a hello acknowledgement. Only
                // an IllegalArgumentException from decoding is caught, and it marks the server
                // INCOMPATIBLE.
                ValtetecProtocol.HelloAck ack = ValtetecProtocol.decodeHelloAck(payload.data());
                // Only this branch moves the state out of NEGOTIATING. An incompatible
                // acknowledgement keeps menus disabled through isValtetecModeActive.
                connectionState = ack.compatible()
                        ? ConnectionState.COMPATIBLE
                        : ConnectionState.INCOMPATIBLE;
                if (ack.compatible()) {
                    LOGGER.info("Connected to ValtetecCore {} using protocol v{}",
                            ack.serverVersion(), ack.protocolVersion());
                    // After a compatible acknowledgement both syncs are requested at once instead
                    // of waiting for the tick handler's ten-tick cycle.
                    requestSync();
                    requestHudSync();
                } else {
                    LOGGER.warn("Valtetec protocol rejected by server {}: {}",
                            ack.serverVersion(), ack.message());
                }
            } catch (IllegalArgumentException exception) {
                connectionState = ConnectionState.INCOMPATIBLE;
                LOGGER.warn("Rejected malformed Valtetec server payload: {}",
                        exception.getMessage());
            }
        }
    }

    static void applyFullSyncState(String json) {
        // Order matters: raw JSON, tracked quest and HUD state are always replaced, while a
        // rejected catalogue keeps the previous list. One sync can therefore update some state but
        // not the catalogue.
        latestPlayerDataJson = json;
        parseTrackedQuest(json);
        ValtetecHudState.updateFromFullSync(json);
        applyTrackerCatalog(json);
    }

    private static void parseTrackedQuest(String json) {
        // A "navigation" object takes precedence and is marked manual. Otherwise a "tracked"
        // object is used; if neither is present, or any step throws, the tracked quest becomes
        // null.
        try {
            TrackedQuest manualTarget = parseTrackedObject(json, "\"navigation\":{", true);
            if (manualTarget != null) {
                currentTrackedQuest = manualTarget;
                return;
            }
            if (json == null || !json.contains("\"tracked\":{")) {
                currentTrackedQuest = null;
                return;
            }
            currentTrackedQuest = parseTrackedObject(json, "\"tracked\":{", false);
        } catch (Exception e) {
            currentTrackedQuest = null;
        }
    }

    private static TrackedQuest parseTrackedObject(String json, String marker, boolean manual) {
        // Scans the text instead of parsing it: marker.length() - 1 keeps the opening brace, and
        // the object ends at the first "}" after the marker. Example: for
        // {"tracked":{"id":"q1","targetX":5}} the extracted text is {"id":"q1","targetX":5}. A
        // nested object would be cut at its own closing brace. Missing fields become "", 0.0 and
        // sameWorld true, and the next-step coordinates start as copies of the target.
        if (json == null) {
            return null;
        }
        int markerIdx = json.indexOf(marker);
        int endIdx = markerIdx == -1 ? -1 : json.indexOf("}", markerIdx);
        if (markerIdx == -1 || endIdx == -1) {
            return null;
        }
        String objectJson = json.substring(markerIdx + marker.length() - 1, endIdx + 1);
        TrackedQuest target = new TrackedQuest();
        target.id = extractJsonString(objectJson, "id");
        target.title = extractJsonString(objectJson, "title");
        target.x = extractJsonDouble(objectJson, "targetX", 0.0);
        target.y = extractJsonDouble(objectJson, "targetY", 0.0);
        target.z = extractJsonDouble(objectJson, "targetZ", 0.0);
        target.targetName = extractJsonString(objectJson, "targetName");
        target.sameWorld = extractJsonBoolean(objectJson, "sameWorld", true);
        target.nextX = target.x; target.nextY = target.y; target.nextZ = target.z;
        target.manual = manual;
        return target;
    }

    static boolean applyTrackerCatalog(String json) {
        // Any RuntimeException, whether a Gson parse error or a validation failure, keeps the
        // previous catalogue, logs a warning and returns false.
        try {
            trackerTargets = decodeTrackerCatalog(json);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Catálogo del rastreador rechazado; se conserva el último válido: {}",
                    exception.getMessage());
            return false;
        }
    }

    /**
     * Accepts only a complete catalogue. Any malformed entry invalidates the whole snapshot,
     * so the tracker list is never partially updated.
     */
    static List<TrackerTarget> decodeTrackerCatalog(String json) {
        // Null, blank, non-object JSON or a missing or non-array trackerCatalog rejects the whole
        // snapshot. An empty array is accepted and gives an empty list.
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("snapshot vacío");
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonElement catalogElement = root.get("trackerCatalog");
        if (catalogElement == null || !catalogElement.isJsonArray()) {
            throw new IllegalArgumentException("falta trackerCatalog completo");
        }
        JsonArray catalog = catalogElement.getAsJsonArray();
        List<TrackerTarget> parsed = new ArrayList<>(catalog.size());
        // The set is used only to detect duplicates. Example: entries with ids "a", "b", "a" fail
        // at index 2 and no entry is kept.
        Set<String> ids = new LinkedHashSet<>();
        for (int index = 0; index < catalog.size(); index++) {
            JsonElement element = catalog.get(index);
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("destino " + index + " no es un objeto");
            }
            JsonObject target = element.getAsJsonObject();
            String id = requiredString(target, "id", index);
            String name = requiredString(target, "name", index);
            String description = optionalString(target, "description", "");
            String kind = requiredString(target, "kind", index);
            // Only the exact strings "npc" and "place" are accepted; any other kind rejects the
            // catalogue.
            if (!"npc".equals(kind) && !"place".equals(kind)) {
                throw new IllegalArgumentException("tipo desconocido en destino " + index);
            }
            if (!ids.add(id)) {
                throw new IllegalArgumentException("id duplicado: " + id);
            }
            parsed.add(new TrackerTarget(id, name, description, kind,
                    requiredBoolean(target, "sameWorld", index),
                    requiredFiniteDouble(target, "x", index),
                    requiredFiniteDouble(target, "y", index),
                    requiredFiniteDouble(target, "z", index)));
        }
        // List.copyOf returns an unmodifiable list, so readers of trackerTargets cannot change the
        // shared catalogue.
        return List.copyOf(parsed);
    }

    private static String requiredString(JsonObject object, String key, int index) {
        // A blank string counts as missing, so " " for id fails just like an absent id.
        String value = optionalString(object, key, null);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("falta " + key + " en destino " + index);
        }
        return value;
    }

    private static String optionalString(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        // A non-string primitive, such as a number under "description", yields the fallback
        // instead of its text form.
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isString() ? primitive.getAsString() : fallback;
    }

    private static boolean requiredBoolean(JsonObject object, String key, int index) {
        // Only a real JSON boolean passes; the string "true" is rejected.
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("falta " + key + " en destino " + index);
        }
        return value.getAsBoolean();
    }

    private static double requiredFiniteDouble(JsonObject object, String key, int index) {
        // Only JSON numbers pass; a quoted "12" is rejected.
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("falta " + key + " en destino " + index);
        }
        double number = value.getAsDouble();
        // Non-finite values are rejected; a literal such as 1e400 parses to Infinity and fails
        // here.
        if (!Double.isFinite(number)) {
            throw new IllegalArgumentException(key + " no es finito en destino " + index);
        }
        return number;
    }

    private static String extractJsonString(String objectJson, String key) {
        // The value ends at the next quote character, so an escaped quote cuts it short.
        // Whitespace after the colon makes the marker fail to match and "" is returned.
        String marker = "\"" + key + "\":\"";
        int start = objectJson.indexOf(marker);
        if (start == -1) return "";
        start += marker.length();
        int end = objectJson.indexOf("\"", start);
        return end != -1 ? objectJson.substring(start, end) : "";
    }

    private static double extractJsonDouble(String objectJson, String key, double fallback) {
        // The value ends at the next comma or, if there is none, at the next "}". Example:
        // "targetX":12.5,"targetY":3 yields 12.5; text that does not parse returns the fallback.
        String marker = "\"" + key + "\":";
        int start = objectJson.indexOf(marker);
        if (start == -1) return fallback;
        start += marker.length();
        int end = objectJson.indexOf(",", start);
        if (end == -1) end = objectJson.indexOf("}", start);
        if (end == -1) return fallback;
        try {
            return Double.parseDouble(objectJson.substring(start, end).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean extractJsonBoolean(String objectJson, String key, boolean fallback) {
        // Only true or false written right after the colon is recognized; whitespace or any other
        // text returns the fallback.
        String marker = "\"" + key + "\":";
        int start = objectJson.indexOf(marker);
        if (start == -1) return fallback;
        start += marker.length();
        if (objectJson.startsWith("true", start)) return true;
        if (objectJson.startsWith("false", start)) return false;
        return fallback;
    }

    /**
     * Mutable holder filled by parseTrackedObject; hasRouteStep, routeDistance and route are not
     * set there, so they keep false, 0.0 and an empty list.
     */
    @Environment(EnvType.CLIENT)
    public static class TrackedQuest {
        public String id;
        public String title;
        public double x;
        public double y;
        public double z;
        public String targetName;
        public boolean hasRouteStep;
        public double nextX;
        public double nextY;
        public double nextZ;
        public double routeDistance;
        public List<RoutePoint> route = List.of();
        public boolean manual;
        public boolean sameWorld;

    }

    /**
     * A single route coordinate triple; TrackedQuest.route defaults to an empty list of these.
     */
    @Environment(EnvType.CLIENT)
    public record RoutePoint(double x, double y, double z) {
    }

    /** A place or NPC that can be chosen in the navigation menu. */
    @Environment(EnvType.CLIENT)
    public record TrackerTarget(String id, String name, String description, String kind,
                                boolean sameWorld, double x, double y, double z) {
    }

    /**
     * Each constant carries the Spanish display name printed by the danmachiclient command.
     */
    @Environment(EnvType.CLIENT)
    public enum ConnectionState {
        DISCONNECTED("sin conexión"),
        NEGOTIATING("negociando"),
        COMPATIBLE("servidor compatible"),
        INCOMPATIBLE("servidor incompatible"),
        UNAVAILABLE("canal no disponible");

        private final String displayName;

        ConnectionState(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }
}
