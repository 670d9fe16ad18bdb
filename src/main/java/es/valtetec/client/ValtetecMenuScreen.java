/*
 * Shows an embedded Chromium page as a full-screen menu and connects it with the rest of the mod
 * in both directions. To send data to the page, the screen runs JavaScript snippets that call
 * window functions, mostly through optional calls (?.) so a page without them ignores the call.
 * From the page, console messages carrying VALTETEC_ACTION or VALTETEC_SECTION markers are caught
 * by one JCEF display handler and turned into calls on ValtetecClient or on whichever
 * ValtetecMenuScreen is current. The browser is a static field: method_25426 creates it and
 * method_25432 closes and clears it, while webStateReady and initialSyncPushed delay the first
 * data push until the page can be drawn. Mouse and key input is mapped through McefBrowserViewport
 * into browser coordinates before it is forwarded.
 */
package es.valtetec.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_4050;
import net.minecraft.class_437;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Interface principal del mod, renderizada con MCEF (Chromium embebido) con HTML/CSS/JavaScript.
 * Las acciones de la interfaz web se reenvían mediante las llamadas estáticas a {@link ValtetecClient}.
 */
@Environment(EnvType.CLIENT)
public final class ValtetecMenuScreen extends class_437 {
    /** Navegador compartido; se crea al iniciar la pantalla y se cierra al retirarla. */
    private static MCEFBrowser browser;
    /** Evita registrar más de un listener de eventos por JVM. */
    private static boolean handlerRegistered;
    /** Almacena la sección web visible; se actualiza desde JCEF mediante VALTETEC_SECTION:. */
    private static volatile String activeSection = "menu";

    /**
     * Set once method_25394 has pushed the cached player data, key binding and dialogue settings.
     * It is cleared for a new browser and on a Ctrl+R reload, so the push repeats for the new
     * page.
     */
    private boolean initialSyncPushed;
    /**
     * While true, the next mouse button or key press becomes the new menu binding instead of
     * reaching the browser. Only beginMenuKeyCapture sets it.
     */
    private boolean capturingMenuKey;
    /**
     * method_25394 draws the page texture only while this is true. It starts true for a freshly
     * created browser, Ctrl+R clears it, and the MENU_READY console message sets it again on the
     * current screen.
     */
    private volatile boolean webStateReady;
    /**
     * Holds the message of the exception thrown while starting the browser, and is shown by
     * method_25394 in place of the page. If the exception had no message it stays null, and the
     * loading text is shown instead.
     */
    private String loadError;
    /**
     * Starts at 1x1 so browserX and browserY have a viewport before the first resizeBrowser. Each
     * resizeBrowser call replaces it.
     */
    private McefBrowserViewport browserViewport = new McefBrowserViewport(1, 1);

    public ValtetecMenuScreen() {
        super(class_2561.method_43470("Menú de Orario"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The game runs init again when the window is resized, with this screen's browser still
        // open: the page keeps the user's place and only follows the new size.
        if (browser != null) {
            resizeBrowser();
            return;
        }
        // Only a first opening gets here, so the static section is reset before the new page
        // reports one.
        activeSection = "menu";
        // The handler is registered before the browser is created, so console messages from the
        // new page already have a handler.
        registerDisplayHandlerOnce();
        try {
            if (browser == null) {
                String webUrl = ValtetecWebAssets.getWebMenuUrl();
                browser = MCEF.createBrowser(webUrl, true);
                // A brand-new page has no stale state, so it counts as ready at once. Clearing
                // initialSyncPushed makes the first drawable frame push the cached data.
                webStateReady = true;
                initialSyncPushed = false;
            } else {
                webStateReady = false;
                browser.executeJavaScript(
                        "window.resetMenuForOpening?.();console.log('VALTETEC_ACTION:MENU_READY');",
                        "",
                        0);
            }
            // These early pushes may run before the page defines its functions, which the optional
            // calls tolerate. The render-time push in method_25394 sends the key name and dialogue
            // settings again.
            resizeBrowser();
            browser.setFocus(true);
            pushMenuKeyBinding(false);
            pushDialogueSettings();

        } catch (RuntimeException exception) {
            // If createBrowser throws, browser stays null, so method_25394 shows this message and
            // every push method returns early.
            loadError = exception.getMessage();
            ValtetecClient.LOGGER.error("No se pudo iniciar el navegador del menú", exception);
        }

        // These calls run even when the browser failed. The client still requests a sync and is
        // told about the opening, and the preview push then returns early.
        ValtetecClient.requestSync();
        ValtetecClient.notifyMenuOpened("main");
        updateFalnaPreview(ValtetecClient.getLatestFalnaPreviewJson());
    }

    /**
     * Empuja el JSON de datos del jugador al navegador embebido.
     *
     * @param json datos del jugador en JSON
     */
    public void updateData(String json) {
        // Null or blank JSON is dropped. The text is spliced unquoted into the script as a
        // JavaScript expression, so it has to be a valid literal, and the typeof check keeps the
        // call silent while the page lacks updatePlayerData.
        if (browser == null || json == null || json.isBlank()) return;
        try {
            browser.executeJavaScript(
                    "if (typeof window.updatePlayerData === 'function') { window.updatePlayerData(" + json
                            + "); }",
                    "", 0);
        } catch (Exception e) {
            // Here script failures are logged and swallowed, while the Falna and Porter pushes
            // below let exceptions from executeJavaScript propagate.
            ValtetecClient.LOGGER.warn("Error al inyectar datos en la interfaz web: {}", e.getMessage());
        }
    }

    /** Empuja al navegador la vista previa de Falna. */
    public void updateFalnaPreview(String json) {
        // Same guard as updateData. With the ?. call, the script does nothing when the page has
        // not defined updateFalnaPreview.
        if (browser == null || json == null || json.isBlank()) {
            return;
        }
        browser.executeJavaScript("window.updateFalnaPreview?.(" + json + ");", "", 0);
    }

    /** Empuja al navegador el resultado de una operación de Falna. */
    public void updateFalnaResult(String json) {
        if (browser == null || json == null || json.isBlank()) {
            return;
        }
        browser.executeJavaScript("window.updateFalnaResult?.(" + json + ");", "", 0);
    }

    /** Empuja al navegador el resultado de una acción del Porter. */
    public void updatePorterResult(String json) {
        if (browser == null || json == null || json.isBlank()) {
            return;
        }
        browser.executeJavaScript("window.updatePorterResult?.(" + json + ");", "", 0);
    }

    /**
     * Registra una única vez el listener MCEF. JCEF entrega logs de consola por este
     * canal; el prefijo ``VALTETEC_ACTION`` evita convertir mensajes informativos en
     * acciones ejecutables.
     */
    private static void registerDisplayHandlerOnce() {
        // handlerRegistered is static and is set only after addDisplayHandler returns. Without an
        // MCEF client, or after a failure, it stays false and the next opening tries again.
        if (handlerRegistered) return;
        try {
            if (MCEF.getClient() != null) {
                // The handler is added to the shared MCEF client. It tests markers in a fixed
                // order with contains, and returns true for each marker it handles, which keeps
                // those messages from being logged to the console.
                MCEF.getClient().addDisplayHandler(new CefDisplayHandlerAdapter() {
                    @Override
                    public boolean onConsoleMessage(CefBrowser cefBrowser, CefSettings.LogSeverity level,
                            String message, String source, int line) {
                        if (message != null && message.contains("VALTETEC_ACTION:MENU_READY")) {
                            // Screen changes are passed to execute instead of being made inside
                            // this callback. The lambda reads field_1755 again, so it only touches
                            // a ValtetecMenuScreen that is current when it runs, and it is dropped
                            // if the menu has been replaced.
                            class_310.method_1551().execute(() -> {
                                class_437 currentScreen = class_310.method_1551().field_1755;
                                if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                                    // A reloaded page has finished loading: mark it ready and
                                    // resend the Falna preview and dialogue settings it needs.
                                    menuScreen.webStateReady = true;
                                    menuScreen.updateFalnaPreview(ValtetecClient.getLatestFalnaPreviewJson());
                                    menuScreen.pushDialogueSettings();
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_PERFORMANCE_SAFE_MODE")) {
                            // Only logged and consumed; no state of the screen changes.
                            ValtetecClient.LOGGER.warn("El menú MCEF activó el modo seguro por baja cadencia de fotogramas");
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:CLOSE")) {
                            class_310.method_1551().execute(() -> {
                                if (class_310.method_1551().field_1755 instanceof ValtetecMenuScreen) {
                                    class_310.method_1551().method_1507(null);
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:CAPTURE_MENU_KEY")) {
                            class_310.method_1551().execute(() -> {
                                class_437 currentScreen = class_310.method_1551().field_1755;
                                if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                                    // From here the next key in method_25404 or the next button in
                                    // method_25402 becomes the binding.
                                    menuScreen.beginMenuKeyCapture();
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:APPLY_FALNA:")) {
                            // actionValue keeps everything after the prefix, trimmed, so a token
                            // with colons stays whole.
                            String token = actionValue(message, "VALTETEC_ACTION:APPLY_FALNA:");
                            if (!token.isBlank()) {
                                ValtetecClient.applyFalnaUpdate(token);
                            }
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:PORTER:")) {
                            String action = actionValue(message, "VALTETEC_ACTION:PORTER:");
                            // Porter actions longer than 256 characters are ignored but still
                            // consumed.
                            if (!action.isBlank() && action.length() <= 256) {
                                ValtetecClient.porterAction(action);
                            }
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:SET_MENU_RESOLUTION:")) {
                            // The text goes through unchecked; applyBrowserResolution rejects
                            // names that McefBrowserViewport.selectResolution does not know.
                            String resolution = actionValue(message, "VALTETEC_ACTION:SET_MENU_RESOLUTION:");
                            class_310.method_1551().execute(() -> {
                                class_437 currentScreen = class_310.method_1551().field_1755;
                                if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                                    menuScreen.applyBrowserResolution(resolution);
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:SET_DIALOGUE_SPEED:")) {
                            // Unknown speed or mode ids are handled later by resending the stored
                            // settings rather than here.
                            String speed = actionValue(message, "VALTETEC_ACTION:SET_DIALOGUE_SPEED:");
                            class_310.method_1551().execute(() -> {
                                class_437 currentScreen = class_310.method_1551().field_1755;
                                if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                                    menuScreen.applyDialogueSpeed(speed);
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:SET_DIALOGUE_MODE:")) {
                            String mode = actionValue(message, "VALTETEC_ACTION:SET_DIALOGUE_MODE:");
                            class_310.method_1551().execute(() -> {
                                class_437 currentScreen = class_310.method_1551().field_1755;
                                if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                                    menuScreen.applyDialogueMode(mode);
                                }
                            });
                            return true;
                        }
                        // Si el mensaje no se puede procesar, continúa hacia la apertura simple del mapa.
                        if (message != null && message.contains("VALTETEC_ACTION:OPEN_MAP_LOC:")) {
                            // Splits on every colon. For
                            // VALTETEC_ACTION:OPEN_MAP_LOC:q%3A1:10:64:-5:Gate the fields are
                            // VALTETEC_ACTION, OPEN_MAP_LOC, q%3A1, 10, 64, -5 and Gate, so the
                            // quest id decodes to q:1. Quest id and title must therefore be
                            // URL-encoded to keep their colons out of the split, and only the
                            // seventh field becomes the title.
                            String[] parts = message.split(":");
                            // With fewer than six fields, or a parse error, the code does not
                            // return and falls through to the OPEN_MAP branch below, which opens
                            // the map without a target because the message also contains
                            // "VALTETEC_ACTION:OPEN_MAP".
                            if (parts.length >= 6) {
                                try {
                                    String questId = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
                                    double x = Double.parseDouble(parts[3]);
                                    double y = Double.parseDouble(parts[4]);
                                    double z = Double.parseDouble(parts[5]);
                                    String title = parts.length >= 7 ? URLDecoder.decode(parts[6], StandardCharsets.UTF_8) : "Objetivo";
                                    
                                    // Read on the callback side, so the map screen learns whether
                                    // this quest is the one currently tracked.
                                    ValtetecClient.TrackedQuest tracked = ValtetecClient.getCurrentTrackedQuest();
                                    boolean isTrackedQuest = tracked != null && questId.equals(tracked.id);
                                    
                                    class_310.method_1551().execute(() -> {
                                        class_437 currentScreen = class_310.method_1551().field_1755;
                                        if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                                            // The current menu screen is handed to
                                            // ValtetecMapScreen together with the target.
                                            class_310.method_1551().method_1507(new ValtetecMapScreen(menuScreen, x, y, z, title, questId, isTrackedQuest));
                                        }
                                    });
                                    return true;
                                } catch (Exception e) {
                                    ValtetecClient.LOGGER.warn("Error procesando ubicacion de mapa: {}", e.getMessage());
                                }
                            }
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:OPEN_MAP")) {
                            class_310.method_1551().execute(() -> {
                                class_437 currentScreen = class_310.method_1551().field_1755;
                                if (currentScreen instanceof ValtetecMenuScreen menuScreen) {
                                    class_310.method_1551().method_1507(new ValtetecMapScreen(menuScreen));
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:TOGGLE_NPC_TRACKING:")) {
                            String encodedNpcId = actionValue(message, "VALTETEC_ACTION:TOGGLE_NPC_TRACKING:");
                            // Decoding happens before the blank check, so an id that decodes to
                            // spaces only is skipped. The sound plays either way.
                            String npcId = URLDecoder.decode(encodedNpcId, StandardCharsets.UTF_8);
                            if (!npcId.isBlank()) {
                                ValtetecClient.toggleNpcTracking(npcId);
                            }
                            // Play tracking sound
                            class_310.method_1551().execute(() -> {
                                // The sound plays only while field_1724 is non-null, whether or
                                // not an id was toggled.
                                if (class_310.method_1551().field_1724 != null) {
                                    class_310.method_1551().method_1483().method_4873(
                                        class_1109.method_4758(
                                            class_3417.field_15015.comp_349(), 1.0F));
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:TRACK_QUEST:")) {
                            // The full prefix keeps UNTRACK_QUEST messages out of this branch.
                            // Both branches call toggleTracking, and they differ only in pitch and
                            // in that this one also closes the menu.
                            String questId = actionValue(message, "VALTETEC_ACTION:TRACK_QUEST:");
                            if (!questId.isBlank()) {
                                ValtetecClient.toggleTracking(questId);
                            }
                            // Play tracking sound
                            class_310.method_1551().execute(() -> {
                                if (class_310.method_1551().field_1724 != null) {
                                    class_310.method_1551().method_1483().method_4873(
                                        class_1109.method_4758(class_3417.field_14627, 1.25F));
                                }
                                // Close the menu
                                if (class_310.method_1551().field_1755 instanceof ValtetecMenuScreen) {
                                    class_310.method_1551().method_1507(null);
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:UNTRACK_QUEST:")) {
                            String questId = actionValue(message, "VALTETEC_ACTION:UNTRACK_QUEST:");
                            if (!questId.isBlank()) {
                                ValtetecClient.toggleTracking(questId);
                            }
                            // Play untracked sound
                            class_310.method_1551().execute(() -> {
                                if (class_310.method_1551().field_1724 != null) {
                                    class_310.method_1551().method_1483().method_4873(
                                        class_1109.method_4758(
                                            class_3417.field_15015.comp_349(), 0.8F));
                                }
                            });
                            return true;
                        }
                        if (message != null && message.contains("VALTETEC_ACTION:ACCEPT_QUEST:")) {
                            String questId = actionValue(message, "VALTETEC_ACTION:ACCEPT_QUEST:");
                            if (!questId.isBlank()) {
                                // The acceptance sound plays even when the id was blank and
                                // acceptQuest was skipped.
                                ValtetecClient.acceptQuest(questId);
                            }
                            // Play acceptance sound
                            class_310.method_1551().execute(() -> {
                                if (class_310.method_1551().field_1724 != null) {
                                    class_310.method_1551().method_1483().method_4873(
                                        class_1109.method_4758(class_3417.field_14709, 1.0F));
                                }
                            });
                            return true;
                        }
                        // Unlike the action markers, this one must start the message. The rest is
                        // trimmed and lower-cased, so " Falna" becomes "falna", which method_25394
                        // checks before drawing the player.
                        if (message != null && message.startsWith("VALTETEC_SECTION:")) {
                            activeSection = message.substring("VALTETEC_SECTION:".length()).trim().toLowerCase();
                            return true;
                        }
                        // Unrecognised messages return false and keep normal console handling.
                        return false;
                    }
                });
                handlerRegistered = true;
            }
        } catch (Exception e) {
            ValtetecClient.LOGGER.warn("No se pudo registrar el listener de eventos del menú web", e);
        }
    }

    /** Extrae el valor textual que sigue a la primera aparición del prefijo. */
    private static String actionValue(String message, String prefix) {
        // Example: for "x VALTETEC_ACTION:PORTER: sell " and the PORTER prefix, the result is
        // "sell". When the prefix is missing the result is an empty string, which callers treat as
        // blank.
        int start = message.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        return message.substring(start + prefix.length()).trim();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The page is drawn only when the browser exists, its texture is ready and the page state
        // is ready. Otherwise an error panel is drawn if loadError is set, or else the loading
        // text.
        if (browser != null && browser.isTextureReady() && webStateReady) {
            // The first drawable frame is the first point where the page is both loaded and
            // textured, so cached player data and settings are pushed here exactly once per page.
            if (!initialSyncPushed) {
                String cached = ValtetecClient.getLatestPlayerDataJson();
                if (cached != null) updateData(cached);
                pushMenuKeyBinding(false);
                pushDialogueSettings();
                initialSyncPushed = true;
            }
            // The browser texture is stretched over the whole screen, whatever internal resolution
            // the viewport chose.
            graphics.method_25290(class_10799.field_56883, browser.getTextureIdentifier(), 0, 0, 0f, 0f, field_22789, field_22790, field_22789, field_22790);
            // The player is drawn over the page only while the page reports the falna section.
            if ("falna".equalsIgnoreCase(activeSection) && field_22787 != null && field_22787.field_1724 != null) {
                renderPlayerBack(graphics, mouseX, mouseY);
            }
        } else if (loadError != null) {
            graphics.method_25294(0, 0, field_22789, field_22790, 0xCC050B12);
            graphics.method_27534(field_22793, class_2561.method_43470("No se pudo iniciar la interfaz web"), field_22789 / 2, field_22790 / 2 - 8, 0xFFFF7777);
            graphics.method_27534(field_22793, class_2561.method_43470(loadError), field_22789 / 2, field_22790 / 2 + 10, 0xFFB7C1C9);
        } else {
            graphics.method_25294(0, 0, field_22789, field_22790, 0x88050B12);
            graphics.method_27534(field_22793, class_2561.method_43470("Cargando el menú de Orario…"), field_22789 / 2, field_22790 / 2, 0xFFF3D79B);
        }
        // super runs after the page is drawn, so anything it draws lies on top.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /** Dibuja la espalda del jugador encima de la textura web, dentro de la región 3D nativa. */
    private void renderPlayerBack(class_332 graphics, int mouseX, int mouseY) {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        // The layout scales with screen height, with a floor of 28. For a height of 480: scale =
        // max(28, 79) = 79, centerY = 240 + 72 = 312, x runs 158 either side of centre, and y runs
        // from 147 to 327.
        int centerX = field_22789 / 2;
        int scale = Math.max(28, (int) (field_22790 * 0.165F));
        int centerY = field_22790 / 2 + (int) (scale * 0.92F);
        int x1 = centerX - scale * 2;
        int y1 = centerY - (int) (scale * 2.1F);
        int x2 = centerX + scale * 2;
        int y2 = centerY + (int) (scale * 0.2F);
        // Gira el estado de render temporal 180°; la entidad real permanece intacta.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.PI);
        Quaternionf cameraRotation = new Quaternionf();

        class_898 entityRenderDispatcher = field_22787.method_1561();
        class_897 renderer = entityRenderDispatcher.method_3953(field_22787.field_1724);
        // The fields set below change only this render state object; nothing is written to the
        // player itself.
        class_10017 renderState = renderer.method_62425(field_22787.field_1724, 1.0F);
        // Iluminación máxima
        renderState.field_61820 = 15728880;
        if (renderState.field_61823 != null) {
            renderState.field_61823.clear();
        }
        renderState.field_61821 = 0;
        if (renderState instanceof class_10042 livingState) {
            livingState.field_53446 = 180.0F;
            livingState.field_53447 = 0.0F;
            if (livingState.field_53465 != class_4050.field_18077) {
                livingState.field_53448 = 0.0F; // Evita que la cabeza gire 180° sobre el cuello.
            }
            // Normaliza las dimensiones del modelo quitando su escala base.
            livingState.field_53329 /= livingState.field_53453;
            livingState.field_53330 /= livingState.field_53453;
            // Example: with field_53453 at 0.5, a field_53330 of 0.9 becomes 1.8 and field_53453
            // becomes 1.0.
            livingState.field_53453 = 1.0F;
        }
        // The vertical offset is half of field_53330 plus 0.0625, so 1.8 gives 0.9625.
        Vector3f translation = new Vector3f(0.0F, renderState.field_53330 / 2.0F + 0.0625F, 0.0F);
        graphics.method_70856(renderState, scale, translation,
                rotation, cameraRotation, x1, y1, x2, y2);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // During capture any mouse button becomes the menu binding and is not forwarded to the
        // page.
        if (capturingMenuKey) {
            ValtetecClient.setMenuKey(class_3675.class_307.field_1672.method_1447(event.method_74245()));
            capturingMenuKey = false;
            pushMenuKeyBinding(false);
            return true;
        }
        // A press matching the menu binding is always consumed. The menu closes only when
        // acceptMenuBindingPressInsideScreen allows it.
        if (ValtetecClient.matchesMenuMouse(event)) {
            if (ValtetecClient.acceptMenuBindingPressInsideScreen()) {
                field_22787.method_1507(null);
            }
            return true;
        }
        if (browser != null) {
            // A click focuses the browser again before the press is forwarded in browser
            // coordinates.
            browser.setFocus(true);
            browser.sendMousePress(browserX(event.comp_4798()), browserY(event.comp_4799()), event.method_74245());
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (browser != null) {
            browser.sendMouseRelease(browserX(event.comp_4798()), browserY(event.comp_4799()), event.method_74245());
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (browser != null) {
            // Drags are sent as plain moves; dragX and dragY are not used.
            browser.sendMouseMove(browserX(event.comp_4798()), browserY(event.comp_4799()));
            return true;
        }
        return super.method_25403(event, dragX, dragY);
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (browser != null) {
            // Moves are forwarded but super still runs, unlike the other mouse handlers, which
            // return once the browser takes the event.
            browser.sendMouseMove(browserX(mouseX), browserY(mouseY));
        }
        super.method_16014(mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (browser != null) {
            // Only vertical scroll is sent, with 0 as the last argument; scrollX is ignored.
            browser.sendMouseWheel(browserX(mouseX), browserY(mouseY), scrollY, 0);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // The checks run in this order: key capture, then the menu binding, then Escape or the
        // field_1822 binding, and only then forwarding to the browser.
        if (capturingMenuKey) {
            // Escape cancela la captura
            if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
                capturingMenuKey = false;
                pushMenuKeyBinding(false);
                return true;
            }
            // Any key other than Escape, including keys the page would use, becomes the new
            // binding.
            ValtetecClient.setMenuKey(class_3675.method_15985(event));
            capturingMenuKey = false;
            pushMenuKeyBinding(false);
            return true;
        }
        if (ValtetecClient.matchesMenuKey(event)) {
            if (ValtetecClient.acceptMenuBindingPressInsideScreen()) {
                field_22787.method_1507(null);
            }
            return true;
        }
        // Escape and the key matched by field_1822 close the menu and never reach the page.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE || (field_22787 != null && field_22787.field_1690.field_1822.method_1417(event))) {
            field_22787.method_1507(null);
            return true;
        }
        if (browser != null) {
            // Every remaining key is forwarded, including Ctrl+R, so the page also sees that press
            // before the reload.
            browser.sendKeyPress(event.comp_4795(), event.comp_4796(), event.comp_4797());
        }
        // Ctrl+R recarga la interfaz web; la página nueva se muestra y recibe los datos cuando
        // responde MENU_READY.
        if (event.comp_4795() == GLFW.GLFW_KEY_R && event.comp_4797() == GLFW.GLFW_MOD_CONTROL && browser != null) {
            ValtetecWebAssets.clearCache();
            String webUrl = ValtetecWebAssets.getWebMenuUrl();
            browser.loadURL(webUrl);
            webStateReady = false;
            initialSyncPushed = false;
            // A fresh sync is requested so the reloaded page gets current data once MENU_READY
            // marks it ready.
            ValtetecClient.requestSync();
            return true;
        }
        return super.method_25404(event);
    }

    /** Activa la captura de la tecla del menú sin cerrarlo. */
    private void beginMenuKeyCapture() {
        capturingMenuKey = true;
        pushMenuKeyBinding(true);
    }

    /** Envía al navegador el nombre de la tecla del menú y si se está capturando una nueva. */
    private void pushMenuKeyBinding(boolean capturing) {
        if (browser == null) {
            return;
        }
        // The name is escaped for a double-quoted JavaScript string. Backslashes are escaped first
        // so the escapes added for quotes are not doubled, a double quote gets a backslash before
        // it, and line breaks become spaces.
        String keyName = ValtetecClient.menuKeyName()
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", " ")
                .replace("\n", " ");
        browser.executeJavaScript(
                "window.valtetecMenuKeyName=\"" + keyName
                        + "\";window.setMenuKeyBinding?.(window.valtetecMenuKeyName, " + capturing + ");",
                "", 0);
    }

    /** Cambia la resolución interna del navegador MCEF. */
    private void applyBrowserResolution(String resolution) {
        // An unknown name is logged and the size stays the same. A known one takes effect through
        // resizeBrowser, which rebuilds the viewport with McefBrowserViewport.fit.
        if (!McefBrowserViewport.selectResolution(resolution)) {
            ValtetecClient.LOGGER.warn("Resolución MCEF desconocida: {}", resolution);
            return;
        }
        resizeBrowser();
        ValtetecClient.LOGGER.info("Resolución interna del menú ajustada a {}x{}",
                browserViewport.width(), browserViewport.height());
    }

    private void applyDialogueSpeed(String speedId) {
        // An unknown id leaves the saved preference alone and resends the stored settings, so the
        // page receives the stored value again.
        NpcDialoguePreferences.Speed speed = NpcDialoguePreferences.Speed.fromId(speedId);
        if (speed == null) {
            ValtetecClient.LOGGER.warn("Velocidad de diálogo desconocida: {}", speedId);
            pushDialogueSettings();
            return;
        }
        try {
            // Preferences are stored under field_1697. After an IOException, the push below sends
            // whatever loadSettings reads back, which may not be the chosen speed.
            NpcDialoguePreferences.saveSpeed(field_22787.field_1697.toPath(), speed);
        } catch (IOException exception) {
            ValtetecClient.LOGGER.warn("No se pudo guardar la velocidad de diálogo", exception);
        }
        pushDialogueSettings();
    }

    private void applyDialogueMode(String modeId) {
        // Same flow as applyDialogueSpeed: an unknown id or a failed save ends with the stored
        // settings being pushed.
        NpcDialoguePreferences.AdvanceMode mode = NpcDialoguePreferences.AdvanceMode.fromId(modeId);
        if (mode == null) {
            ValtetecClient.LOGGER.warn("Modo de avance de diálogo desconocido: {}", modeId);
            pushDialogueSettings();
            return;
        }
        try {
            NpcDialoguePreferences.saveAdvanceMode(field_22787.field_1697.toPath(), mode);
        } catch (IOException exception) {
            ValtetecClient.LOGGER.warn("No se pudo guardar el modo de avance de diálogo", exception);
        }
        pushDialogueSettings();
    }

    private void pushDialogueSettings() {
        if (browser == null || field_22787 == null) {
            return;
        }
        // Settings are read again from disk on every push rather than kept in memory, so the page
        // receives the persisted values.
        NpcDialoguePreferences.Settings settings =
                NpcDialoguePreferences.loadSettings(field_22787.field_1697.toPath());
        browser.executeJavaScript(
                "window.setDialogueSettings?.(\"" + settings.speed().id()
                        + "\", \"" + settings.advanceMode().id() + "\");",
                "", 0);
    }

    private void resizeBrowser() {
        if (browser == null) {
            return;
        }
        // The viewport is recomputed from the current screen size and GUI scale. The browser is
        // resized to the viewport's internal size, while drawing still fills the whole screen.
        browserViewport = McefBrowserViewport.fit(field_22789, field_22790, browserGuiScale());
        browser.resize(browserViewport.width(), browserViewport.height());
    }

    @Override
    public boolean method_16803(class_11908 event) {
        if (browser != null) {
            browser.sendKeyRelease(event.comp_4795(), event.comp_4796(), event.comp_4797());
            return true;
        }
        return super.method_16803(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        if (browser != null) {
            // Typed characters reach the browser separately from the key presses forwarded in
            // method_25404.
            browser.sendKeyTyped((char) event.comp_4793(), event.comp_4794());
            return true;
        }
        return super.method_25400(event);
    }

    @Override
    public void method_25432() {
        if (browser != null) {
            // The static field is cleared before closing, so nothing else reaches a browser that
            // is being closed, and a failed close cannot leave it set. The next method_25426 then
            // creates a fresh browser.
            MCEFBrowser closingBrowser = browser;
            browser = null;
            try {
                closingBrowser.setFocus(false);
                closingBrowser.close();
            } catch (RuntimeException exception) {
                ValtetecClient.LOGGER.warn("No se pudo cerrar limpiamente el navegador del menú", exception);
            }
        }
        // Resetting the section keeps a stale "falna" from making the next opening draw the player
        // before the page reports its section.
        activeSection = "menu";
        super.method_25432();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private double browserGuiScale() {
        // Falls back to 1.0 when field_22787 is null.
        return field_22787 != null ? field_22787.method_22683().method_4495() : 1.0D;
    }

    private int browserX(double x) {
        // Converts screen-space mouse coordinates to browser pixels using the viewport from the
        // last resizeBrowser and the current screen width.
        return browserViewport.x(x, field_22789);
    }

    private int browserY(double y) {
        return browserViewport.y(y, field_22790);
    }
}
