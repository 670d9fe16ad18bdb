/*
 * Shows a web page in an MCEF browser as a layer of a screen and keeps the page in step with
 * UiTrialState by sending numbered generations of scene state. The page replies through console
 * messages that start with PREFIX. The one display handler passes these to receive on the main
 * thread, which records acknowledgement, failure or frame statistics. tick resends state until it
 * is acknowledged and discards the layer on failure or timeout. render draws the browser texture
 * only once the current generation is acknowledged. The static fields active and warmed are shared
 * by all instances, so one browser can stay warm between trials.
 */
package es.valtetec.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandlerAdapter;

@Environment(EnvType.CLIENT)
final class UiTrialWebLayer {
    private static final String PREFIX = "DM_UI_TRIAL:";
    /** Solo un ensayo activo puede recibir mensajes de consola. */
    private static volatile UiTrialWebLayer active;
    private static boolean registered;
    /** Navegador conservado para reutilizarlo en el siguiente ensayo. */
    private static MCEFBrowser warmed;

    /**
     * Random per layer, so replies from a reused browser that still carry an earlier layer's
     * session are dropped in receive.
     */
    private final String session = UUID.randomUUID().toString();
    private final class_437 owner;
    private final MCEFBrowser browser;
    private final McefBrowserViewport viewport;
    private final int width;
    private final int height;
    private final UiTrialMeasurements.Session measurements;
    private final boolean reuse;
    private long generationStarted = System.nanoTime();
    /**
     * Generation starts at 1 while acknowledged and presentedGeneration start at 0, so render
     * draws nothing until the page reports ready for generation 1.
     */
    private int generation = 1;
    /** Última generación reconocida por la página y última presentada en pantalla. */
    private int acknowledged;
    private int presentedGeneration;
    private boolean closed;
    /**
     * Time of the last push, used by tick to resend every 50 ms until the page acknowledges.
     */
    private long pushed;
    /**
     * Snapshot of what was last sent, which tick compares with the live UiTrialState to detect a
     * change.
     */
    private String lastScene;
    private boolean lastAsh;
    private boolean pageFailed;

    private UiTrialWebLayer(class_437 owner, int width, int height, double guiScale, boolean reuse, UiTrialMeasurements.Session measurements) {
        // register runs first, so a missing MCEF client fails before any browser is created.
        register();
        this.owner = owner;
        this.width = width;
        this.height = height;
        this.reuse = reuse;
        this.measurements = measurements;
        // Ajusta el tamaño del navegador con resolución Full HD.
        viewport = McefBrowserViewport.fit(width, height, guiScale, McefBrowserViewport.Resolution.FULL_HD);
        // Si la ejecución anterior liberó su navegador, evita abrir una nueva
        // instancia y reanuda la ya calentada.
        MCEFBrowser created = reuse ? warmed : null;
        // warmed is cleared at once so the same browser can never be handed to two layers.
        if (reuse) warmed = null;
        if (created == null) created = MCEF.createBrowser(UiTrialAssets.webUrl(), true);

        try {
            created.resize(viewport.width(), viewport.height());
            created.setFocus(false);
        } catch (RuntimeException | LinkageError ex) {
            created.close();
            throw ex;
        }
        browser = created;
        try {
            // active is set before the push so that the page's reply can be routed to this layer.
            active = this;
            this.push();
        } catch (RuntimeException | LinkageError ex) {
            closed = true;
            if (active == this) active = null;
            created.close();
            throw ex;
        }
    }

    static UiTrialWebLayer open(class_437 owner, int width, int height, double guiScale, boolean reuse, UiTrialMeasurements.Session measurements) {
        return new UiTrialWebLayer(owner, width, height, guiScale, reuse, measurements);
    }

    /** Deja un navegador precalentado para el siguiente ensayo. */
    static void prewarm() {
        // Does nothing while a trial is active or a browser is already warm, so at most one warm
        // browser exists.
        if (active != null || warmed != null) return;
        register();
        MCEFBrowser created = MCEF.createBrowser(UiTrialAssets.prewarmUrl(), true);
        try {
            created.resize(64, 64);
            created.setFocus(false);
            created.executeJavaScript("window.dmUiTrial?.prewarm();", "", 0);
            warmed = created;
        } catch (RuntimeException | LinkageError ex) {
            created.close();
            throw ex;
        }
    }

    private static void register() {
        // The handler is added once per process. If the client is missing, registered stays false
        // and the next call tries again.
        if (registered) return;
        if (MCEF.getClient() == null) {
            throw new IllegalStateException("MCEF todavía no está preparado.");
        }
        MCEF.getClient().addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public boolean onConsoleMessage(CefBrowser source, CefSettings.LogSeverity level, String message, String file, int line) {
                // Returning false lets other console messages go through normal handling, while
                // true consumes the message.
                if (message == null || !message.startsWith(PREFIX)) return false;
                UiTrialWebLayer current = active;
                // Prefixed messages that come from another browser or are longer than 2048
                // characters are consumed but never handled.
                if (current == null || current.browser != source || message.length() > 2048) return true;
                String json = message.substring(PREFIX.length());
                // Parsing is deferred to method_1551().execute. receive checks the captured layer
                // again, because it may have been closed by then.
                class_310.method_1551().execute(() -> current.receive(json));
                return true;
            }
        });
        registered = true;
    }

    private void receive(String json) {
        // Replies are dropped once this layer is closed, replaced as active, or its owner is no
        // longer field_1755.
        if (closed || active != this || class_310.method_1551().field_1755 != owner) return;
        try {
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            String type = data.get("type").getAsString();
            // A boot message has no session check because the page has just loaded and needs the
            // current state again.
            if (type.equals("boot")) {
                this.push();
                return;
            }
            // Stale replies are ignored. For example, with generation 3 pushed, a ready for
            // generation 2 does not count as acknowledgement.
            if (!session.equals(data.get("session").getAsString()) || generation != data.get("generation").getAsInt()) return;
            if (type.equals("ready")) {
                acknowledged = generation;
            } else if (type.equals("error")) {
                pageFailed = true;
            } else if (type.equals("frames")) {
                measurements.webFrames(
                    data.get("median").getAsDouble(),
                    data.get("p95").getAsDouble(),
                    data.get("count").getAsInt()
                );
            }
        } catch (RuntimeException ignored) {
            // Los mensajes mal formados se ignoran.
            ValtetecClient.LOGGER.warn("Se descartó un mensaje incompleto del ensayo visual.");
        }
    }

    private void push() {
        if (closed) return;
        lastScene = UiTrialState.sceneKey();
        lastAsh = UiTrialState.ashEnabled();
        JsonObject data = new JsonObject();
        data.addProperty("session", session);
        data.addProperty("generation", generation);
        data.addProperty("scene", lastScene);
        data.addProperty("ash", lastAsh);
        // The optional call does nothing while the page has no dmUiTrial object, which is why tick
        // keeps resending until acknowledged.
        browser.executeJavaScript("window.dmUiTrial?.set(" + data + ");", "", 0);
        pushed = System.nanoTime();
    }

    void tick() {
        if (closed) return;
        if (pageFailed) {
            this.discard();
            throw new IllegalStateException("La página de prueba no pudo cargar sus recursos.");
        }
        // Si la generación pedida no se presenta en 15 s, la página se da por fallida.
        if (System.nanoTime() - generationStarted > 15_000_000_000L && presentedGeneration != generation) {
            this.discard();
            throw new IllegalStateException("La prueba web no ha completado el cuadro solicitado.");
        }
        // A change made outside action, such as to the scene or the ash setting, starts a new
        // generation with a fresh timeout.
        if (!UiTrialState.sceneKey().equals(lastScene) || UiTrialState.ashEnabled() != lastAsh) {
            generation++;
            generationStarted = System.nanoTime();
            this.push();
        } else if (acknowledged != generation && System.nanoTime() - pushed > 50_000_000L) {
            this.push();
        }
    }

    boolean render(class_332 graphics) {
        // Fondo opaco bajo la textura del navegador.
        int background = UiTrialState.sceneKey().startsWith("light-") ? 0xfff0eeeb : 0xff191a1d;
        // The background is painted on every call, so the screen is covered even when the texture
        // is not drawn.
        graphics.method_25294(0, 0, width, height, background);

        if (closed || acknowledged != generation || !browser.isTextureReady()
            || browser.getRenderer().getTextureWidth() != viewport.width()
            || browser.getRenderer().getTextureHeight() != viewport.height()) {
            return false;
        }

        graphics.method_25290(
            class_10799.field_56883,
            browser.getTextureIdentifier(),
            0,
            0,
            0.0f,
            0.0f,
            width,
            height,
            width,
            height
        );
        measurements.presented();
        presentedGeneration = generation;
        return true;
    }

    void action(String id) {
        // Actions are refused until the current generation is acknowledged, so only one change is
        // in flight at a time.
        if (closed || acknowledged != generation || !measurements.canAcceptAction() || !UiTrialState.change(id)) return;
        measurements.action(id);
        generation++;
        generationStarted = System.nanoTime();
        this.push();
    }

    private String hit(double mouseX, double mouseY) {
        // Maps mouse coordinates into the native layout, which is scaled to fit and centred. For a
        // 100x50 layout in a 300x100 area, scale is min(3, 2) = 2 and the x offset is (300-200)/2
        // = 50, so mouseX 150 gives x 50.
        double scale = Math.min(width / (double) UiTrialNativeRenderer.WIDTH,
                height / (double) UiTrialNativeRenderer.HEIGHT);
        double x = (mouseX - (width - UiTrialNativeRenderer.WIDTH * scale) / 2.0) / scale;
        double y = (mouseY - (height - UiTrialNativeRenderer.HEIGHT * scale) / 2.0) / scale;
        JsonArray hotspots = UiTrialAssets.scene(UiTrialState.sceneKey()).getAsJsonArray("hotspots");
        // The scan runs from last to first, so when hotspots overlap the later one wins. Right and
        // bottom edges are excluded.
        for (int i = hotspots.size() - 1; i >= 0; i--) {
            JsonObject hotspot = hotspots.get(i).getAsJsonObject();
            double hotspotX = hotspot.get("x").getAsDouble();
            double hotspotY = hotspot.get("y").getAsDouble();
            if (x >= hotspotX && y >= hotspotY && x < hotspotX + hotspot.get("width").getAsDouble()
                    && y < hotspotY + hotspot.get("height").getAsDouble()) {
                return hotspot.get("action").getAsString();
            }
        }
        return null;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        String id = this.hit(mouseX, mouseY);
        if (id == null) return false;
        this.action(id);
        return true;
    }

    /**
     * Left-button releases are consumed to match the clicks handled above.
     */
    boolean mouseReleased(double mouseX, double mouseY, int button) {
        return button == 0;
    }

    void mouseMoved(double mouseX, double mouseY) {}

    boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    void close() {
        this.release(true);
    }

    void discard() {
        this.release(false);
    }

    private void release(boolean retain) {
        if (closed) return;
        // closed is set first, so repeated close or discard calls do nothing.
        closed = true;
        if (active == this) active = null;
        try {
            browser.setFocus(false);
            // Conserva el navegador para reutilizarlo si se permite y no hay otro guardado.
            if (retain && reuse && warmed == null) {
                // Deja la página en reposo y reduce el navegador antes de guardarlo.
                browser.executeJavaScript("window.dmUiTrial?.idle();", "", 0);
                // The browser is shrunk to the same 64x64 that prewarm uses before it is kept.
                browser.resize(64, 64);
                warmed = browser;
            } else {
                browser.close();
            }
        } catch (RuntimeException | LinkageError ex) {
            // If idle or resize throws, warmed has not been set yet, so the browser is closed and
            // not kept.
            browser.close();
            throw ex;
        }
    }

    static void stop() {
        if (active != null) {
            // active is cleared before close. close may move the active browser into warmed, which
            // the block below then closes too.
            UiTrialWebLayer current = active;
            active = null;
            current.close();
        }
        if (warmed != null) {
            MCEFBrowser current = warmed;
            warmed = null;
            current.close();
        }
    }
}
