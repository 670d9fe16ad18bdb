/*
 * Shows a web map page inside a Chromium browser beneath a painted header and keeps that page in
 * step with the player. Setup builds a cache-busted URL centred on the explicit target or the
 * player, then creates or reuses the single static MCEF browser and sizes it through
 * McefBrowserViewport. As ticks are counted, the screen asks ValtetecClient for syncs and
 * periodically injects a generated script that publishes player, target, route and tracker data
 * for BlueMap markers and a canvas overlay. Input below the header is translated and forwarded to
 * the browser, while header clicks and a few keys go back, reload or close.
 */
package es.valtetec.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class ValtetecMapScreen extends class_437 {
    /**
     * Used only when the valtetec.map system property is unset; the property's value replaces it
     * whole as the part before the query string.
     */
    private static final String BASE_MAP_URL = "https://www.orario-map.example/mapa/";

    /**
     * Pixel height of the painted header strip. Everything at or below this y belongs to the
     * browser: the viewport is sized to the screen height minus it, rendering starts at it, and
     * mouse input with a smaller y is never forwarded.
     */
    private static final int HEADER_HEIGHT = 34;
    /**
     * Static, so one browser outlives a single screen instance until method_25432 nulls and closes
     * it. Setup reuses it with loadURL when it is still set, and every input handler checks it for
     * null because creation can fail.
     */
    private static MCEFBrowser browser;

    /**
     * Screen that backToMenu switches to; stored as given.
     */
    private final class_437 parent;
    /**
     * Boxed so null means no explicit target. Setup uses each axis independently for the start
     * centre, but the overlay counts an explicit target only when both targetX and targetZ are
     * set.
     */
    private final Double targetX;
    private final Double targetY;
    private final Double targetZ;
    /**
     * Shown on the map for an explicit target; null falls back to "Objetivo".
     */
    private final String targetName;
    /**
     * When null, any tracked quest in the same world counts as tracked; otherwise its id must
     * equal this value.
     */
    private final String questId;
    private final boolean isTracking;
    /**
     * Exception message kept by setup when the browser cannot start; rendering shows it in place
     * of the map.
     */
    private String loadError;
    /**
     * Reset to 0 by setup and raised once per method_25393 call; it schedules both sync requests
     * and script injections.
     */
    private int ticksOpen;
    /**
     * A 1x1 placeholder until setup replaces it with a fitted viewport, so browserX and browserY
     * have something to map against before then.
     */
    private McefBrowserViewport browserViewport = new McefBrowserViewport(1, 1);

    /**
     * Opens the map with no explicit target, no quest filter and tracking off, so it centres on
     * the player.
     */
    public ValtetecMapScreen(class_437 parent) {
        this(parent, null, null, null, null, null, false);
    }

    public ValtetecMapScreen(class_437 parent, Double targetX, Double targetY, Double targetZ, String targetName,
            String questId, boolean isTracking) {
        super(class_2561.method_43470("Mapa de Orario"));
        this.parent = parent;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.targetName = targetName;
        this.questId = questId;
        this.isTracking = isTracking;
    }

    /**
     * Restarts the tick schedule, requests a sync, loads the map URL centred on the start point
     * and sizes the browser to the area under the header. A RuntimeException from MCEF is caught
     * and kept in loadError so the screen still opens and shows the message instead of the map.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // Without this reset a reused screen would keep its old count, and the early injections at
        // ticks 10 and 25 would be skipped.
        ticksOpen = 0;
        ValtetecClient.requestSync();

        class_310 client = class_310.method_1551();
        // When there is no player, fixed fallback coordinates stand in for all three axes so the
        // URL can still be built.
        double px = client.field_1724 != null ? client.field_1724.method_23317() : -610.5;
        double py = client.field_1724 != null ? client.field_1724.method_23318() : 11.0;
        double pz = client.field_1724 != null ? client.field_1724.method_23321() : 225.5;

        // Each axis falls back separately: a screen with targetX set but targetZ null starts at
        // the target's x and the player's z.
        double startX = targetX != null ? targetX : px;
        double startY = targetY != null ? targetY : py;
        double startZ = targetZ != null ? targetZ : pz;
        // Locale.ROOT keeps digits and signs plain whatever the user's locale. The _cb value
        // changes on every call, so each setup requests a fresh page. %.0f rounds half up, so an x
        // of -610.5 is written as -611 in the hash fragment.
        String targetUrl = String.format(
            Locale.ROOT,
            "%s?_cb=%d#orario:%.0f:%.0f:%.0f:75:0:0:0:0:perspective",
            System.getProperty("valtetec.map", BASE_MAP_URL),
            System.currentTimeMillis(),
            startX,
            startY,
            startZ
        );

        try {
            // The first setup creates the browser; later setups only point the existing one at the
            // new URL while it has not been closed.
            if (browser == null) {
                browser = MCEF.createBrowser(targetUrl, false);
            } else {
                browser.loadURL(targetUrl);
            }
            // The fitted viewport gets the screen width, the height left under the header and the
            // value of method_4495; its width and height size the browser, and its x and y
            // mappings translate mouse positions.
            browserViewport = McefBrowserViewport.fit(
                field_22789,
                field_22790 - HEADER_HEIGHT,
                field_22787.method_22683().method_4495()
            );
            browser.resize(browserViewport.width(), browserViewport.height());
            browser.setFocus(true);
        } catch (RuntimeException exception) {
            loadError = exception.getMessage();
            ValtetecClient.LOGGER.error("No se pudo iniciar el mapa Chromium", exception);
        }
    }

    /**
     * Counts ticks and drives two schedules from the same counter: a sync request every 40 ticks
     * and a script injection at ticks 10 and 25 and at every multiple of 30.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        ticksOpen++;

        // With ticksOpen starting at 0, syncs go out at ticks 40, 80, 120 and so on, in addition
        // to the one sent by setup.
        if (ticksOpen % 40 == 0) {
            ValtetecClient.requestSync();
        }

        // The two early ticks let the overlay appear soon after the page has had time to load;
        // after that it refreshes every 30 ticks. For example, injections run at ticks 10, 25, 30,
        // 60 and 90.
        if (browser != null && (ticksOpen == 10 || ticksOpen == 25 || ticksOpen % 30 == 0)) {
            injectNavigationOverlay();
        }
    }

    /**
     * Reads the player's position, yaw and name, resolves the target (explicit first, then the
     * tracked quest), serialises the route and the tracker targets, and formats them all into a
     * single script run in the page. Every value goes in through String.format placeholders:
     * strings are escaped for double-quoted JavaScript strings, booleans are written as true or
     * false, and the route and target lists are inserted as raw JavaScript array literals. It
     * returns without doing anything when there is no browser or no player.
     */
    private void injectNavigationOverlay() {
        class_310 client = class_310.method_1551();
        // The browser can be nulled by method_25432 between ticks, and the player can be absent,
        // so both are checked before any player field is read.
        if (browser == null || client.field_1724 == null) {
            return;
        }

        // Recopilar estado en tiempo real Java -> JS
        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318();
        double pz = client.field_1724.method_23321();
        // Sent in degrees. In the page, a point 8 blocks along (-sin yaw, +cos yaw) is projected
        // to the screen, and the player pin is rotated by that screen angle minus 135 degrees.
        float yaw = client.field_1724.method_36454();
        // Escaped because it is placed between double quotes in the script and also reused as text
        // in the player marker.
        String playerName = escapeJavaScript(client.field_1724.method_5477().getString());

        // May be null when nothing is tracked, so every later read of tracked is guarded by a null
        // check or by trackingNow.
        ValtetecClient.TrackedQuest tracked = ValtetecClient.getCurrentTrackedQuest();
        // True only when a quest is tracked, it is in the same world, and this screen either has
        // no questId or has the tracked quest's id. isTracking never makes it true on its own.
        boolean trackingNow = (tracked != null && tracked.sameWorld && (questId == null || questId.equals(tracked.id)))
            || (isTracking && tracked != null && tracked.sameWorld && (questId == null || questId.equals(tracked.id)));

        // Y is not part of this test, so an explicit target is recognised from X and Z alone.
        boolean hasExplicitTarget = targetX != null && targetZ != null;
        // In the page, hasTarget draws a gold beacon on the canvas overlay, but only while no
        // tracker target was matched to the tracked quest.
        boolean hasTarget = hasExplicitTarget || trackingNow;
        // An explicit target wins over the tracked quest. The zeros are placeholders that the page
        // ignores because hasTarget is then false.
        double tx = hasExplicitTarget ? targetX : (trackingNow ? tracked.x : 0);
        double ty = hasExplicitTarget ? targetY : (trackingNow ? tracked.y : 0);
        double tz = hasExplicitTarget ? targetZ : (trackingNow ? tracked.z : 0);
        // An explicit target without a name shows "Objetivo". A tracked target uses targetName
        // when it is non-null, even if blank, and otherwise the quest title.
        String tName = hasExplicitTarget
            ? escapeJavaScript(targetName != null ? targetName : "Objetivo")
            : (trackingNow
                ? escapeJavaScript(tracked.targetName != null ? tracked.targetName : tracked.title)
                : "");
        // Empty unless trackingNow. The page draws a route only with at least two points: as a
        // native line marker when one can be created, otherwise stroked twice on the canvas, first
        // wide and translucent, then narrow and gold.
        String routeJson = routeJson(tracked, trackingNow);
        // Each target becomes an HTML marker with the id "valtetec-npc-" followed by the target
        // id. A signature of name, role, kind, colour and coordinates is compared on each run, so
        // a marker's HTML is rewritten only when one of these changes, and markers whose ids are
        // gone are removed.
        String targetsJson = trackerTargetsJson();
        // Unlike tName, a blank targetName falls back to the title here. The page lowercases
        // "trackedName trackedId" and matches a target whose id equals trackedId or whose
        // lowercased name occurs in that text; "Talk to the guard" matches a target named "Guard".
        String trackedName = tracked == null ? "" : escapeJavaScript(
            (tracked.targetName != null && !tracked.targetName.isBlank())
                ? tracked.targetName
                : tracked.title
        );
        // Empty when nothing is tracked, which makes the id comparison in the page fail for every
        // target.
        String trackedId = tracked == null ? "" : escapeJavaScript(tracked.id);
        boolean manualTracking = tracked != null && tracked.manual;

        // Horizontal distance only; height is ignored. A player at x 0, z 0 with a target at x 3,
        // z 4 gets 5 whatever the two y values are. It is 0 when there is no target.
        double dist = hasTarget ? Math.sqrt(Math.pow(tx - px, 2) + Math.pow(tz - pz, 2)) : 0;

        // Construir script JavaScript dinámico
        String js = String.format(Locale.ROOT, """
            (function() {
                window.__valtetecState = {
                    px: %.1f, py: %.1f, pz: %.1f, yaw: %.1f, name: "%s",
                    hasTarget: %s, tx: %.1f, ty: %.1f, tz: %.1f, tName: "%s",
                    dist: %.0f, isTracking: %s, manualTracking: %s,
                    trackedName: "%s", trackedId: "%s", route: %s,
                    targets: %s
                };
                const trackingKey = (
                    window.__valtetecState.trackedName + ' '
                    + window.__valtetecState.trackedId
                ).toLowerCase();
                window.__valtetecState.targetNpcId = window.__valtetecState.isTracking
                    ? (window.__valtetecState.targets.find(target =>
                        target.id === window.__valtetecState.trackedId
                        || trackingKey.includes(target.name.toLowerCase())
                      )?.id || null)
                    : null;
                window.__valtetecBindNpcMarker = function(npcId) {
                    const root = document.querySelector(`.valtetec-npc-marker[data-npc-id="${npcId}"]`);
                    if (!root || root.dataset.valtetecBound === 'true') return;
                    root.dataset.valtetecBound = 'true';

                    if (!window.__valtetecNpcOutsideCloseBound) {
                        window.__valtetecNpcOutsideCloseBound = true;
                        document.addEventListener('click', event => {
                            if (event.target.closest && event.target.closest('.valtetec-npc-marker')) return;
                            document.querySelectorAll('.valtetec-npc-marker.is-open')
                                .forEach(marker => marker.classList.remove('is-open'));
                        }, true);
                    }

                    root.querySelector('.valtetec-npc-marker__pin')?.addEventListener('click', event => {
                        event.preventDefault();
                        event.stopPropagation();
                        const opening = !root.classList.contains('is-open');
                        document.querySelectorAll('.valtetec-npc-marker.is-open').forEach(marker => marker.classList.remove('is-open'));
                        root.classList.toggle('is-open', opening);
                    });
                    root.querySelector('.valtetec-npc-marker__label')?.addEventListener('click', event => {
                        event.preventDefault();
                        event.stopPropagation();
                        const opening = !root.classList.contains('is-open');
                        document.querySelectorAll('.valtetec-npc-marker.is-open').forEach(marker => marker.classList.remove('is-open'));
                        root.classList.toggle('is-open', opening);
                    });
                    root.querySelector('.valtetec-npc-marker__track')?.addEventListener('click', event => {
                        event.preventDefault();
                        event.stopPropagation();
                        const button = event.currentTarget;
                        const wasTracking = root.classList.contains('is-tracking');
                        root.classList.toggle('is-tracking', !wasTracking);
                        button.classList.toggle('is-active', !wasTracking);
                        button.textContent = wasTracking ? 'RASTREAR' : 'DEJAR DE RASTREAR';
                        console.log('VALTETEC_ACTION:TOGGLE_NPC_TRACKING:' + encodeURIComponent(npcId));
                    });
                };

                // BlueMap considera autoritativo su markers.json y puede retirar
                // conjuntos añadidos por el cliente durante un refresco. Esta
                // reconciliación es idempotente: restaura el conjunto y rellena
                // siempre cualquier marcador que haya tenido que recrear.
                window.__valtetecEnsureNativeMarkers = function() {
                    const blueMapApp = window.bluemap;
                    const blueMapApi = window.BlueMap;
                    if (!blueMapApp?.mapViewer?.markers
                            || !blueMapApi?.MarkerSet
                            || !blueMapApi?.HtmlMarker) return;
                    try {
                        const s = window.__valtetecState;
                        if (!s) return;
                        const markerManager = blueMapApp.mapViewer.markers;
                        // bm-popup-set es el único contenedor interno que BlueMap
                        // 5.23 preserva al reconciliar markers.json. Anidar aquí el
                        // conjunto evita incluso el intervalo entre retirada y reparación.
                        const markerOwner = markerManager.markerSets?.get?.('bm-popup-set')
                                || markerManager;
                        const obsoleteRootSet = markerOwner !== markerManager
                                ? markerManager.markerSets?.get?.('valtetec-client-location')
                                : null;
                        if (obsoleteRootSet) markerManager.remove(obsoleteRootSet);

                        let markerSet = markerOwner.markerSets?.get?.('valtetec-client-location');
                        if (!markerSet) {
                            markerSet = new blueMapApi.MarkerSet('valtetec-client-location');
                            markerSet.data.label = 'Tu ubicación';
                            markerSet.data.toggleable = false;
                            markerSet.data.defaultHide = false;
                            markerSet.visible = true;
                            markerOwner.add(markerSet);
                        }

                        if (window.__valtetecMarkerSet !== markerSet) {
                            window.__valtetecNpcMarkers = new Map();
                            window.__valtetecNpcMarkerSignatures = new Map();
                            window.__valtetecPlayerMarker = null;
                            window.__valtetecRouteMarker = null;
                        }
                        markerSet.data.toggleable = false;
                        markerSet.data.defaultHide = false;
                        markerSet.visible = true;
                        window.__valtetecMarkerSet = markerSet;

                        let playerMarker = markerSet.markers?.get?.('valtetec-current-player');
                        if (!playerMarker) {
                            playerMarker = new blueMapApi.HtmlMarker('valtetec-current-player');
                            markerSet.add(playerMarker);
                        }
                        window.__valtetecPlayerMarker = playerMarker;

                        playerMarker.updateFromData({
                            position: { x: s.px, y: s.py + 1.8, z: s.pz },
                            label: s.name + ' (Tú)',
                            sorting: 10000,
                            listed: false,
                            anchor: { x: 0, y: 0 },
                            html: `
                                <div class="valtetec-player-marker" title="${s.name} (Tú)">
                                    <span class="valtetec-player-marker__pulse"></span>
                                    <span class="valtetec-player-marker__pin"></span>
                                    <span class="valtetec-player-marker__label">${s.name} · TÚ</span>
                                </div>
                            `,
                            classes: ['valtetec-native-player-marker'],
                            minDistance: 0,
                            maxDistance: 10000
                        });

                        // BlueMap puede publicar sus propios marcadores de jugadores.
                        // Se ocultan para que el mapa solo muestre al jugador local.
                        const livePlayers = blueMapApp.mapViewer.markers.markerSets?.get?.('bm-players');
                        if (livePlayers) livePlayers.visible = false;

                        const activeTargetIds = new Set(s.targets.map(target => target.id));
                        const npcMarkers = window.__valtetecNpcMarkers ||= new Map();
                        const npcMarkerSignatures = window.__valtetecNpcMarkerSignatures ||= new Map();
                        // Server text goes into the marker html as text, not as markup.
                        const escapeHtml = value => String(value).replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');
                        for (const npc of s.targets) {
                            const markerId = 'valtetec-npc-' + npc.id;
                            let npcMarker = markerSet.markers?.get?.(markerId);
                            let markerCreated = false;
                            const markerSignature = [
                                npc.name, npc.role, npc.kind, npc.color,
                                npc.x, npc.y, npc.z
                            ].join('|');
                            if (!npcMarker) {
                                npcMarker = new blueMapApi.HtmlMarker(markerId);
                                markerSet.add(npcMarker);
                                markerCreated = true;
                            }
                            if (markerCreated || npcMarkerSignatures.get(npc.id) !== markerSignature) {
                                npcMarker.updateFromData({
                                    position: { x: npc.x, y: npc.y + 1.5, z: npc.z },
                                    label: npc.name,
                                    sorting: 9000,
                                    listed: false,
                                    anchor: { x: 0, y: 0 },
                                    html: `
                                        <div class="valtetec-npc-marker" data-npc-id="${escapeHtml(npc.id)}" style="--npc-color:${npc.color}">
                                            <button class="valtetec-npc-marker__pin" type="button" aria-label="Abrir ${escapeHtml(npc.name)}">
                                                <span aria-hidden="true"></span>
                                            </button>
                                            <span class="valtetec-npc-marker__label">${escapeHtml(npc.name)}</span>
                                            <section class="valtetec-npc-marker__panel" aria-label="Información de ${escapeHtml(npc.name)}">
                                                <small>${npc.kind === 'place' ? 'LUGAR DE ORARIO' : 'NPC DE ORARIO'}</small>
                                                <strong>${escapeHtml(npc.name)}</strong>
                                                <p>${escapeHtml(npc.role)}</p>
                                                <button class="valtetec-npc-marker__track" data-track-npc="${escapeHtml(npc.id)}" type="button">RASTREAR</button>
                                            </section>
                                        </div>
                                    `,
                                    classes: ['valtetec-native-npc-marker'],
                                    minDistance: 0,
                                    maxDistance: 10000
                                });
                                npcMarkerSignatures.set(npc.id, markerSignature);
                            }
                            npcMarkers.set(npc.id, npcMarker);
                            window.setTimeout(() => window.__valtetecBindNpcMarker(npc.id), 0);
                        }

                        for (const [npcId, npcMarker] of npcMarkers) {
                            if (!activeTargetIds.has(npcId)) {
                                markerSet.remove(npcMarker);
                                npcMarkers.delete(npcId);
                                npcMarkerSignatures.delete(npcId);
                            }
                        }

                        document.querySelectorAll('.valtetec-npc-marker').forEach(root => {
                            const npcId = root.dataset.npcId || '';
                            const active = s.isTracking && s.targetNpcId === npcId;
                            root.classList.toggle('is-tracking', active);
                            const button = root.querySelector('.valtetec-npc-marker__track');
                            if (button && window.__valtetecPendingNpcId !== npcId) {
                                button.textContent = active ? 'DEJAR DE RASTREAR' : 'RASTREAR';
                                button.classList.toggle('is-active', active);
                                button.disabled = false;
                            }
                        });

                        let routeMarker = markerSet.markers?.get?.('valtetec-client-route') || null;
                        if (s.isTracking && s.route.length > 1) {
                            const middle = s.route[Math.floor(s.route.length / 2)];
                            markerSet.updateMarkerFromData('valtetec-client-route', {
                                type: 'line',
                                position: middle,
                                label: 'Ruta de ValtetecClient',
                                detail: 'Camino transitable calculado localmente por ValtetecClient',
                                sorting: 9999,
                                listed: false,
                                line: s.route,
                                depthTest: false,
                                lineWidth: 3.5,
                                lineColor: { r: 243, g: 218, b: 160, a: 0.94 },
                                minDistance: 0,
                                maxDistance: 10000
                            });
                            routeMarker = markerSet.markers.get('valtetec-client-route');
                            window.__valtetecRouteMarker = routeMarker || null;
                        } else if (routeMarker) {
                            markerSet.remove(routeMarker);
                            window.__valtetecRouteMarker = null;
                        }
                        blueMapApp.mapViewer.redraw?.();
                    } catch (error) {
                        console.debug('[Valtetec] No se pudieron reconciliar los marcadores nativos', error);
                    }
                };

                window.__valtetecInstallNativeMarkerGuard = function() {
                    const blueMapApp = window.bluemap;
                    const markerFileManager = blueMapApp?.markerFileManager;
                    if (!markerFileManager || markerFileManager.__valtetecGuarded) return;

                    const reconcileAfter = callback => function(...args) {
                        try {
                            return callback.apply(this, args);
                        } finally {
                            Promise.resolve().then(() => window.__valtetecEnsureNativeMarkers?.());
                        }
                    };
                    if (typeof markerFileManager.updateFromData === 'function') {
                        markerFileManager.updateFromData = reconcileAfter(markerFileManager.updateFromData);
                    }
                    if (typeof markerFileManager.clear === 'function') {
                        markerFileManager.clear = reconcileAfter(markerFileManager.clear);
                    }
                    markerFileManager.__valtetecGuarded = true;
                };

                window.__valtetecAuditNativeMarkers = function() {
                    window.__valtetecInstallNativeMarkerGuard?.();
                    const s = window.__valtetecState;
                    const markerRoot = window.bluemap?.mapViewer?.markers;
                    const markerOwner = markerRoot?.markerSets?.get?.('bm-popup-set')
                            || markerRoot;
                    const markerSet = markerOwner?.markerSets
                            ?.get?.('valtetec-client-location');
                    const markerMissing = !markerSet
                            || window.__valtetecMarkerSet !== markerSet
                            || !markerSet.visible
                            || !markerSet.markers?.get?.('valtetec-current-player')
                            || (s?.targets || []).some(target =>
                                !markerSet.markers?.get?.('valtetec-npc-' + target.id));
                    if (markerMissing) window.__valtetecEnsureNativeMarkers?.();
                };

                window.__valtetecInstallNativeMarkerGuard();
                window.__valtetecEnsureNativeMarkers();
                if (!window.__valtetecNativeMarkerAuditTimer) {
                    window.__valtetecNativeMarkerAuditTimer = window.setInterval(
                        () => window.__valtetecAuditNativeMarkers?.(),
                        500
                    );
                }

                if (!window.__valtetecOverlayInit) {
                    window.__valtetecOverlayInit = true;

                    const style = document.createElement('style');
                    style.id = 'valtetec-map-overlay-style';
                    style.textContent = `
                        #valtetec-canvas-overlay {
                            position: fixed;
                            top: 0;
                            left: 0;
                            width: 100vw;
                            height: 100vh;
                            pointer-events: none;
                            z-index: 9999;
                        }
                        .valtetec-native-player-marker,
                        .valtetec-player-marker,
                        .valtetec-native-npc-marker,
                        .valtetec-npc-marker {
                            width: 0;
                            height: 0;
                            overflow: visible;
                        }
                        .valtetec-native-player-marker,
                        .valtetec-player-marker {
                            pointer-events: none;
                        }
                        .valtetec-player-marker__pulse {
                            position: absolute;
                            left: -16px;
                            top: -34px;
                            width: 32px;
                            height: 32px;
                            border: 2px solid rgba(46, 196, 182, 0.72);
                            border-radius: 50%%;
                            box-shadow: 0 0 18px rgba(46, 196, 182, 0.85);
                            animation: valtetec-player-pulse 1.6s ease-out infinite;
                        }
                        .valtetec-player-marker__pin {
                            position: absolute;
                            left: -10px;
                            top: -28px;
                            width: 20px;
                            height: 20px;
                            border: 2px solid #ffffff;
                            border-radius: 50%% 50%% 50%% 0;
                            background: #2ec4b6;
                            box-shadow: 0 0 16px rgba(46, 196, 182, 0.95), 0 3px 8px rgba(0, 0, 0, 0.75);
                            transform: rotate(-45deg);
                        }
                        .valtetec-player-marker__label {
                            position: absolute;
                            left: 0;
                            bottom: 34px;
                            transform: translateX(-50%%);
                            padding: 3px 7px;
                            border: 1px solid rgba(46, 196, 182, 0.7);
                            border-radius: 4px;
                            background: rgba(3, 10, 18, 0.92);
                            box-shadow: 0 4px 14px rgba(0, 0, 0, 0.65);
                            color: #d9fffb;
                            font: 700 10px/1.2 system-ui, -apple-system, sans-serif;
                            letter-spacing: 0.08em;
                            white-space: nowrap;
                        }
                        .valtetec-native-npc-marker,
                        .valtetec-npc-marker { pointer-events: auto; }
                        .valtetec-npc-marker__pin {
                            position: absolute;
                            left: -9px;
                            top: -18px;
                            display: grid;
                            place-items: center;
                            width: 18px;
                            height: 18px;
                            padding: 0;
                            border: 2px solid #f8f1df;
                            border-radius: 50%%;
                            background: var(--npc-color);
                            box-shadow: 0 0 0 4px color-mix(in srgb, var(--npc-color) 24%%, transparent), 0 0 12px var(--npc-color), 0 3px 8px rgba(0,0,0,.72);
                            cursor: pointer;
                        }
                        .valtetec-npc-marker__pin span {
                            position: relative;
                            width: 5px;
                            height: 5px;
                            border: 1px solid rgba(255,255,255,.92);
                            border-radius: 50%%;
                        }
                        .valtetec-npc-marker__pin span::after {
                            content: '';
                            position: absolute;
                            left: 50%%;
                            top: 5px;
                            width: 8px;
                            height: 4px;
                            border: 1px solid rgba(255,255,255,.92);
                            border-bottom: 0;
                            border-radius: 5px 5px 0 0;
                            transform: translateX(-50%%);
                        }
                        .valtetec-npc-marker__label {
                            position: absolute;
                            left: 0;
                            bottom: 22px;
                            transform: translateX(-50%%);
                            padding: 2px 6px;
                            border: 1px solid color-mix(in srgb, var(--npc-color) 58%%, #ffffff 8%%);
                            border-radius: 3px;
                            background: rgba(3,10,18,.91);
                            color: #f4f0e8;
                            font: 700 10px/1.2 system-ui, sans-serif;
                            white-space: nowrap;
                            cursor: pointer;
                        }
                        .valtetec-npc-marker__panel {
                            position: absolute;
                            left: 0;
                            bottom: 31px;
                            display: grid;
                            gap: 5px;
                            width: 205px;
                            padding: 13px;
                            border: 1px solid color-mix(in srgb, var(--npc-color) 52%%, #d9ad59 24%%);
                            background: linear-gradient(145deg, rgba(7,25,37,.98), rgba(2,10,17,.98));
                            box-shadow: 0 14px 34px rgba(0,0,0,.72), inset 2px 0 var(--npc-color);
                            opacity: 0;
                            pointer-events: none;
                            transform: translate(-50%%, 6px) scale(.96);
                            transform-origin: bottom center;
                            transition: opacity .16s ease, transform .16s ease;
                        }
                        .valtetec-npc-marker.is-open .valtetec-npc-marker__panel {
                            opacity: 1;
                            pointer-events: auto;
                            transform: translate(-50%%, 0) scale(1);
                        }
                        .valtetec-npc-marker__panel small { color: var(--npc-color); font: 700 8px system-ui, sans-serif; letter-spacing: .18em; }
                        .valtetec-npc-marker__panel strong { color: #f2e7d2; font: 400 16px Georgia, serif; }
                        .valtetec-npc-marker__panel p { margin: 0 0 4px; color: #8fa7b1; font: 10px/1.4 system-ui, sans-serif; }
                        .valtetec-npc-marker__track {
                            padding: 8px 10px;
                            border: 1px solid rgba(217,173,89,.62);
                            background: rgba(112,76,22,.24);
                            color: #f2d28b;
                            font: 700 9px system-ui, sans-serif;
                            letter-spacing: .1em;
                            cursor: pointer;
                        }
                        .valtetec-npc-marker__track:hover,
                        .valtetec-npc-marker__track.is-active { border-color: #75ddd1; background: rgba(24,125,116,.24); color: #a7fff4; }
                        .valtetec-npc-marker.is-tracking .valtetec-npc-marker__pin { box-shadow: 0 0 0 5px rgba(117,221,209,.22), 0 0 18px #75ddd1, 0 3px 8px rgba(0,0,0,.72); }
                        @keyframes valtetec-player-pulse {
                            0%% { transform: scale(0.45); opacity: 1; }
                            75%%, 100%% { transform: scale(1.35); opacity: 0; }
                        }
                    `;
                    document.head.appendChild(style);

                    const canvas = document.createElement('canvas');
                    canvas.id = 'valtetec-canvas-overlay';
                    document.body.appendChild(canvas);

                    function resizeCanvas() {
                        canvas.width = window.innerWidth;
                        canvas.height = window.innerHeight;
                    }
                    window.addEventListener('resize', resizeCanvas);
                    resizeCanvas();

                    // Loop de renderizado del Canvas para marcadores 3D proyectados
                    let lastOverlayDraw = 0;
                    function drawOverlay(timestamp) {
                        requestAnimationFrame(drawOverlay);
                        if (timestamp - lastOverlayDraw < 50) return;
                        lastOverlayDraw = timestamp;
                        const ctx = canvas.getContext('2d');
                        ctx.clearRect(0, 0, canvas.width, canvas.height);

                        const s = window.__valtetecState;
                        if (!s) return;

                        const bm = window.bluemap;
                        const viewer = bm?.mapViewer;
                        const camera = viewer?.camera;
                        const Three = window.BlueMap?.Three;
                        if (!camera || !Three?.Vector3) return;

                        function project(x, y, z) {
                            const v = new Three.Vector3(x, y, z);
                            v.project(camera);
                            const sx = (v.x * 0.5 + 0.5) * canvas.width;
                            const sy = (-(v.y * 0.5) + 0.5) * canvas.height;
                            return { x: sx, y: sy, visible: v.z < 1 };
                        }

                        const pScreen = project(s.px, s.py + 1.8, s.pz);
                        const yawRadians = s.yaw * Math.PI / 180;
                        const facingScreen = project(
                            s.px - Math.sin(yawRadians) * 8,
                            s.py + 1.8,
                            s.pz + Math.cos(yawRadians) * 8
                        );
                        const playerPin = document.querySelector('.valtetec-player-marker__pin');
                        if (playerPin && facingScreen.visible) {
                            const screenAngle = Math.atan2(
                                facingScreen.y - pScreen.y,
                                facingScreen.x - pScreen.x
                            ) * 180 / Math.PI;
                            playerPin.style.transform = `rotate(${screenAngle - 135}deg)`;
                        }
                        let tScreen = s.hasTarget ? project(s.tx, s.ty, s.tz) : null;

                        // Ruta local de ValtetecClient. Este segundo dibujo
                        // mantiene el camino visible incluso si BlueMap cambia su API
                        // interna de marcadores entre versiones.
                        if (s.isTracking && s.route && s.route.length > 1
                                && !window.__valtetecRouteMarker) {
                            ctx.save();
                            ctx.lineJoin = 'round';
                            ctx.lineCap = 'round';

                            function strokeRoute(color, width, blur) {
                                ctx.beginPath();
                                let drawing = false;
                                for (const routePoint of s.route) {
                                    const screenPoint = project(routePoint.x, routePoint.y + 0.25, routePoint.z);
                                    if (!screenPoint.visible) {
                                        drawing = false;
                                        continue;
                                    }
                                    if (!drawing) {
                                        ctx.moveTo(screenPoint.x, screenPoint.y);
                                        drawing = true;
                                    } else {
                                        ctx.lineTo(screenPoint.x, screenPoint.y);
                                    }
                                }
                                ctx.strokeStyle = color;
                                ctx.lineWidth = width;
                                ctx.shadowColor = color;
                                ctx.shadowBlur = blur;
                                ctx.stroke();
                            }

                            strokeRoute('rgba(24, 210, 183, 0.48)', 8, 14);
                            strokeRoute('rgba(255, 216, 105, 0.96)', 3, 7);
                            ctx.restore();
                        }

                        // Marcador del jugador (fallback si BlueMap no admite HtmlMarker)
                        if (!window.__valtetecPlayerMarker && pScreen.visible) {
                            ctx.save();
                            const time = Date.now() / 350;
                            const pulse = (Math.sin(time) + 1) * 3;

                            // Aura de pulso cian
                            ctx.beginPath();
                            ctx.arc(pScreen.x, pScreen.y, 9 + pulse, 0, Math.PI * 2);
                            ctx.fillStyle = 'rgba(46, 196, 182, 0.25)';
                            ctx.fill();

                            // Bola principal
                            ctx.beginPath();
                            ctx.arc(pScreen.x, pScreen.y, 7, 0, Math.PI * 2);
                            ctx.fillStyle = '#2ec4b6';
                            ctx.shadowColor = '#2ec4b6';
                            ctx.shadowBlur = 14;
                            ctx.fill();
                            ctx.strokeStyle = '#ffffff';
                            ctx.lineWidth = 2;
                            ctx.stroke();

                            // Punta direccionada hacia donde mira el jugador
                            // Convertir yaw de Minecraft a ángulo en pantalla
                            const angleRad = (-s.yaw + 180) * (Math.PI / 180);
                            const arrowLength = 16;
                            const tipX = pScreen.x + Math.sin(angleRad) * arrowLength;
                            const tipY = pScreen.y - Math.cos(angleRad) * arrowLength;
                            const leftX = pScreen.x + Math.sin(angleRad - 2.5) * 6;
                            const leftY = pScreen.y - Math.cos(angleRad - 2.5) * 6;
                            const rightX = pScreen.x + Math.sin(angleRad + 2.5) * 6;
                            const rightY = pScreen.y - Math.cos(angleRad + 2.5) * 6;

                            ctx.beginPath();
                            ctx.moveTo(tipX, tipY);
                            ctx.lineTo(leftX, leftY);
                            ctx.lineTo(pScreen.x, pScreen.y);
                            ctx.lineTo(rightX, rightY);
                            ctx.closePath();
                            ctx.fillStyle = '#ffffff';
                            ctx.shadowColor = '#2ec4b6';
                            ctx.shadowBlur = 8;
                            ctx.fill();

                            // Etiqueta del Jugador
                            ctx.font = 'bold 11px system-ui, sans-serif';
                            ctx.textAlign = 'center';
                            ctx.fillStyle = '#ffffff';
                            ctx.shadowColor = 'rgba(0, 0, 0, 0.95)';
                            ctx.shadowBlur = 5;
                            ctx.fillText(s.name + ' (Tú)', pScreen.x, pScreen.y - 14);
                            ctx.restore();
                        }

                        // DIBUJAR MARCADOR DEL OBJETIVO / MISIÓN
                        if (s.hasTarget && !s.targetNpcId && tScreen && tScreen.visible) {
                            ctx.save();
                            const time = Date.now() / 300;
                            const pulse = (Math.sin(time) + 1) * 4;

                            // Baliza de pulso dorada
                            ctx.beginPath();
                            ctx.arc(tScreen.x, tScreen.y, 14 + pulse, 0, Math.PI * 2);
                            ctx.fillStyle = 'rgba(217, 173, 89, 0.35)';
                            ctx.fill();

                            ctx.beginPath();
                            ctx.arc(tScreen.x, tScreen.y, 8, 0, Math.PI * 2);
                            ctx.fillStyle = '#ffd166';
                            ctx.shadowColor = '#f3daa0';
                            ctx.shadowBlur = 18;
                            ctx.fill();
                            ctx.strokeStyle = '#ffffff';
                            ctx.lineWidth = 2;
                            ctx.stroke();

                            // Pin / Icono
                            ctx.font = 'bold 12px system-ui, sans-serif';
                            ctx.textAlign = 'center';
                            ctx.fillStyle = '#f3daa0';
                            ctx.shadowColor = 'rgba(0, 0, 0, 0.95)';
                            ctx.shadowBlur = 6;
                            ctx.fillText(s.tName, tScreen.x, tScreen.y - 16);
                            ctx.restore();
                        }
                    }
                    requestAnimationFrame(drawOverlay);
                }

            })();
            """,
            px, py, pz, yaw, playerName,
            hasTarget ? "true" : "false", tx, ty, tz, tName, dist,
            trackingNow ? "true" : "false", manualTracking ? "true" : "false", trackedName,
            trackedId, routeJson, targetsJson
        );

        // Runs the whole script in the page. Each run replaces window.__valtetecState, redefines
        // the helper functions and reconciles the markers at once. The wrapper around
        // markerFileManager, the 500 ms audit timer, the style element, the canvas and the drawing
        // loop are each set up only once per page load, guarded by window flags, so later runs
        // only refresh the state the running loop reads. Every % in the CSS is written %% because
        // the template goes through String.format.
        browser.executeJavaScript(js, "", 0);
    }

    /**
     * Prepares text for a double-quoted JavaScript string literal; null becomes an empty string.
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again. For example, a"b becomes a\"b, a line break becomes \n, and "</" becomes
     * "<\/", which reads back as the same two characters.
     */
    private static String escapeJavaScript(String value) {
        if (value == null) {
            return "";
        }
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("</", "<\\/");
    }

    /**
     * Builds the array literal of tracker targets for the page. Targets are de-duplicated first
     * and then only those in the same world are kept. Keys are unquoted, so the result is a
     * JavaScript literal rather than strict JSON; one entry looks like
     * {id:"a",name:"B",role:"C",kind:"npc",x:1.0,y:64.0,z:-3.5,color:"#4cc9f0"}.
     */
    private String trackerTargetsJson() {
        List<ValtetecClient.TrackerTarget> targets = deduplicateTrackerTargets(ValtetecClient.getTrackerTargets()).stream()
            .filter(ValtetecClient.TrackerTarget::sameWorld)
            .toList();

        // The minimum of 2 covers the bare "[]" written for an empty list; otherwise about 128
        // characters are reserved per target.
        StringBuilder json = new StringBuilder(Math.max(2, targets.size() * 128));
        json.append("[");
        for (int index = 0; index < targets.size(); index++) {
            if (index > 0) {
                json.append(",");
            }
            ValtetecClient.TrackerTarget target = targets.get(index);
            // Colour is chosen only by kind: "place" gets one colour and every other kind,
            // including null, gets the other.
            String color = "place".equals(target.kind()) ? "#ffd166" : "#4cc9f0";
            // Locale.ROOT keeps the decimal point a dot. Under a comma-decimal locale 1.5 would be
            // written 1,5, which the page would read as an extra property and break the literal.
            json.append(String.format(
                Locale.ROOT,
                "{id:\"%s\",name:\"%s\",role:\"%s\",kind:\"%s\",x:%.1f,y:%.1f,z:%.1f,color:\"%s\"}",
                escapeJavaScript(target.id()),
                escapeJavaScript(target.name()),
                escapeJavaScript(target.description()),
                escapeJavaScript(target.kind()),
                target.x(),
                target.y(),
                target.z(),
                color
            ));
        }
        return json.append("]").toString();
    }

    /**
     * Merges targets that mark the same spot, keeping first-seen order. Each candidate is compared
     * with every target kept so far, so cost grows with the square of the count. Given a place
     * then an npc at the same spot, the npc takes the place's slot; given the npc first, the later
     * place is dropped. Package-private and static, it needs no screen instance.
     */
    static List<ValtetecClient.TrackerTarget> deduplicateTrackerTargets(
        List<ValtetecClient.TrackerTarget> targets
    ) {
        List<ValtetecClient.TrackerTarget> visible = new ArrayList<>();
        for (ValtetecClient.TrackerTarget candidate : targets) {
            int duplicateIndex = -1;
            for (int index = 0; index < visible.size(); index++) {
                ValtetecClient.TrackerTarget existing = visible.get(index);
                if (samePhysicalDestination(existing, candidate)) {
                    duplicateIndex = index;
                    break;
                }
            }

            // No match found, so the candidate is kept as a new entry at the end.
            if (duplicateIndex < 0) {
                visible.add(candidate);
                continue;
            }

            ValtetecClient.TrackerTarget existing = visible.get(duplicateIndex);
            // Only a place can be replaced, and only by an npc. Two entries of the same kind never
            // reach here because samePhysicalDestination rejects equal kinds.
            if ("place".equals(existing.kind()) && "npc".equals(candidate.kind())) {
                visible.set(duplicateIndex, candidate);
            }
        }
        // Returns an unmodifiable list, so callers cannot change the result.
        return List.copyOf(visible);
    }

    /**
     * Two targets are the same destination only when they share the sameWorld flag, have different
     * kinds, lie within 1.5 blocks of each other horizontally, and are at most 3 blocks apart in
     * height.
     */
    private static boolean samePhysicalDestination(
        ValtetecClient.TrackerTarget first,
        ValtetecClient.TrackerTarget second
    ) {
        // Equal kinds are never merged, so two npcs standing side by side both stay on the map.
        // kind() is called on first without a null check.
        if (first.sameWorld() != second.sameWorld() || first.kind().equals(second.kind())) {
            return false;
        }

        double dx = first.x() - second.x();
        double dz = first.z() - second.z();
        // 2.25 is 1.5 squared, which avoids a square root. dx 1, dz 1 gives 2 and merges; dx 1.2,
        // dz 1 gives 2.44 and does not. A y gap of exactly 3.0 still merges.
        return (dx * dx + dz * dz <= 2.25) && Math.abs(first.y() - second.y()) <= 3.0;
    }

    /**
     * Serialises the tracked route as an array of {x,y,z} literals with one decimal place, such as
     * {x:1.0,y:64.0,z:-3.5}, and returns "[]" when there is nothing to draw. About 36 characters
     * are reserved per point.
     */
    private String routeJson(ValtetecClient.TrackedQuest tracked, boolean trackingNow) {
        // trackingNow is tested first, and it is false whenever tracked is null, so the later
        // reads of tracked.route cannot hit a null tracked.
        if (!trackingNow || tracked.route == null || tracked.route.isEmpty()) {
            return "[]";
        }
        StringBuilder json = new StringBuilder(tracked.route.size() * 36);
        json.append("[");
        for (int index = 0; index < tracked.route.size(); index++) {
            if (index > 0) {
                json.append(",");
            }
            ValtetecClient.RoutePoint point = tracked.route.get(index);
            json.append(String.format(Locale.ROOT, "{x:%.1f,y:%.1f,z:%.1f}", point.x(), point.y(), point.z()));
        }
        return json.append("]").toString();
    }

    /**
     * Paints the dark background, the header with its bottom rule, the back, title and reload
     * labels, and then either the browser texture stretched over the area under the header, the
     * load error, or a loading message. super is called last so any child widgets are drawn on
     * top.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xFF050B12);
        graphics.method_25294(0, 0, field_22789, HEADER_HEIGHT, 0xFF081A2A);
        // The last 2 pixels of the header form the gold rule, so the map starts directly below it.
        graphics.method_25294(0, HEADER_HEIGHT - 2, field_22789, HEADER_HEIGHT, 0xFFD4A64E);
        graphics.method_51439(field_22793, class_2561.method_43470("‹  VOLVER"), 12, 12, 0xFFF2D598, true);
        graphics.method_27534(field_22793, class_2561.method_43470("MAPA DE ORARIO — VISTA 3D"), field_22789 / 2, 12, 0xFFF2D598);
        // The reload label starts 82 pixels from the right edge, inside the 95-pixel click zone
        // that method_25402 gives to reload.
        graphics.method_51439(field_22793, class_2561.method_43470("R  RECARGAR"), field_22789 - 82, 12, 0xFFB9C8D2, false);

        // The texture is drawn only once the browser reports it is ready; until then the error or
        // loading text shows, even though the browser exists.
        if (browser != null && browser.isTextureReady()) {
            graphics.method_25290(
                class_10799.field_56883,
                browser.getTextureIdentifier(),
                0,
                HEADER_HEIGHT,
                0.0F,
                0.0F,
                field_22789,
                field_22790 - HEADER_HEIGHT,
                field_22789,
                field_22790 - HEADER_HEIGHT
            );
        } else if (loadError != null) {
            // Both error lines are centred horizontally around the middle of the screen, the
            // second carrying the raw exception message.
            graphics.method_27534(field_22793, class_2561.method_43470("No se pudo iniciar Chromium"), field_22789 / 2, field_22790 / 2 - 8, 0xFFFF7777);
            graphics.method_27534(field_22793, class_2561.method_43470(loadError), field_22789 / 2, field_22790 / 2 + 10, 0xFFB7C1C9);
        } else {
            graphics.method_27534(field_22793, class_2561.method_43470("Cargando el render de Orario…"), field_22789 / 2, field_22790 / 2, 0xFFE9C878);
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Checked in order: the menu mouse binding, left clicks on the header buttons, then any click
     * in the browser area. The menu binding is always consumed but closes the screen only when
     * ValtetecClient accepts the press. Header clicks with other buttons, and the header's middle
     * section, fall through to super.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (ValtetecClient.matchesMenuMouse(event)) {
            if (ValtetecClient.acceptMenuBindingPressInsideScreen()) {
                field_22787.method_1507(null);
            }
            return true;
        }
        // Only button 0 on the header is handled. x below 105 covers the back label at x 12, and x
        // at or beyond width minus 95 covers the reload label.
        if (event.method_74245() == 0 && event.comp_4799() < HEADER_HEIGHT) {
            if (event.comp_4798() < 105) {
                backToMenu();
                return true;
            }
            if (event.comp_4798() >= field_22789 - 95) {
                reloadMap();
                return true;
            }
        }
        // Focus is set again on every press so keyboard input keeps reaching the page. The raw
        // button number is passed on unchanged.
        if (browser != null && event.comp_4799() >= HEADER_HEIGHT) {
            browser.setFocus(true);
            browser.sendMousePress(
                browserX(event.comp_4798()),
                browserY(event.comp_4799()),
                event.method_74245()
            );
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    /**
     * Releases in the browser area go to the page, translated through the viewport, so drags that
     * begin on the map end there too.
     */
    @Override
    public boolean method_25406(class_11909 event) {
        if (browser != null && event.comp_4799() >= HEADER_HEIGHT) {
            browser.sendMouseRelease(
                browserX(event.comp_4798()),
                browserY(event.comp_4799()),
                event.method_74245()
            );
            return true;
        }
        return super.method_25406(event);
    }

    /**
     * Drags under the header are sent as plain mouse moves with translated coordinates; the drag
     * deltas are not used.
     */
    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (browser != null && event.comp_4799() >= HEADER_HEIGHT) {
            browser.sendMouseMove(browserX(event.comp_4798()), browserY(event.comp_4799()));
            return true;
        }
        return super.method_25403(event, dragX, dragY);
    }

    /**
     * Moves under the header are forwarded, and super is called in every case, unlike the other
     * handlers, which stop once they have forwarded an event.
     */
    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (browser != null && mouseY >= HEADER_HEIGHT) {
            browser.sendMouseMove(browserX(mouseX), browserY(mouseY));
        }
        super.method_16014(mouseX, mouseY);
    }

    /**
     * Only the vertical scroll amount reaches the page; horizontal scrolling is ignored while the
     * pointer is over the map.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (browser != null && mouseY >= HEADER_HEIGHT) {
            browser.sendMouseWheel(browserX(mouseX), browserY(mouseY), vertical, 0);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Checked in order: the menu binding, closing keys, the reload key, then forwarding. Because
     * of this order, the keys handled earlier never reach the page.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        // The menu binding goes through the same one-shot latch as in the menu, so the press that
        // closes the map is not taken again by the tick as a press that opens the menu.
        if (ValtetecClient.matchesMenuKey(event)) {
            if (ValtetecClient.acceptMenuBindingPressInsideScreen()) {
                field_22787.method_1507(null);
            }
            return true;
        }
        // Escape, or any key matching the binding in field_1822, closes the screen to no screen
        // rather than returning to parent.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE
                || field_22787.field_1690.field_1822.method_1417(event)) {
            field_22787.method_1507(null);
            return true;
        }
        // Only R with comp_4797 equal to 0 reloads, so that plain keypress can never be typed into
        // the page, while R with other comp_4797 values is forwarded.
        if (event.comp_4795() == GLFW.GLFW_KEY_R && event.comp_4797() == 0 && browser != null) {
            reloadMap();
            return true;
        }
        // With a browser present, every remaining key is consumed by the page, so super never sees
        // it.
        if (browser != null) {
            browser.sendKeyPress(event.comp_4795(), event.comp_4796(), event.comp_4797());
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Plays a click sound and asks the page to reload itself. The reload discards the window flags
     * set by earlier scripts, and ticksOpen is not reset, so the overlay and markers come back at
     * the next multiple of 30 ticks, up to 30 ticks later.
     */
    private void reloadMap() {
        if (browser != null) {
            field_22787.method_1483().method_4873(
                class_1109.method_47978(class_3417.field_15015, 1.0F)
            );
            browser.executeJavaScript("location.reload(true);", "", 0);
        }
    }

    /**
     * Releases go to the page whenever a browser exists, regardless of pointer position, mirroring
     * key presses.
     */
    @Override
    public boolean method_16803(class_11908 event) {
        if (browser != null) {
            browser.sendKeyRelease(event.comp_4795(), event.comp_4796(), event.comp_4797());
            return true;
        }
        return super.method_16803(event);
    }

    /**
     * Typed characters are forwarded as a char together with comp_4794.
     */
    @Override
    public boolean method_25400(class_11905 event) {
        if (browser != null) {
            browser.sendKeyTyped((char) event.comp_4793(), event.comp_4794());
            return true;
        }
        return super.method_25400(event);
    }

    /**
     * The static field is cleared before closing, so a failing close still leaves it null and the
     * next setup creates a new browser instead of reusing a broken one. Failures while closing are
     * logged and not rethrown, so super always runs.
     */
    @Override
    public void method_25432() {
        if (browser != null) {
            MCEFBrowser closingBrowser = browser;
            browser = null;
            try {
                closingBrowser.setFocus(false);
                closingBrowser.close();
            } catch (RuntimeException exception) {
                ValtetecClient.LOGGER.warn("No se pudo cerrar limpiamente el navegador del mapa", exception);
            }
        }
        super.method_25432();
    }

    public boolean method_25421() {
        return false;
    }

    /**
     * Plays a sound at pitch 0.8 and switches to parent, unlike Escape, which closes to no screen.
     */
    private void backToMenu() {
        field_22787.method_1483().method_4873(
            class_1109.method_4758(class_3417.field_17481, 0.8F)
        );
        field_22787.method_1507(parent);
    }

    /**
     * Delegates to the fitted viewport, passing the full screen width as the span to map from.
     */
    private int browserX(double x) {
        return browserViewport.x(x, field_22789);
    }

    /**
     * Shifts y so the header's bottom edge becomes the top of the page: with a 34-pixel header,
     * mouse y 34 maps as 0 within a span of the screen height minus 34.
     */
    private int browserY(double y) {
        return browserViewport.y(y - HEADER_HEIGHT, field_22790 - HEADER_HEIGHT);
    }
}
