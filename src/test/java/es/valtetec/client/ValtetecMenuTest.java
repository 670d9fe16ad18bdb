/*
 * Tests the menu and map web screens, shown in MCEF (Chromium) while the game keeps ticking and
 * drawing. To read the page, each test runs a script that logs "TEST_MENU:" followed by JSON to
 * the console. A display handler, registered once for the class, puts that payload in ANSWERS, and
 * `eval` polls the queue. `joinAndOpenMenu` joins in the test's own temporary game directory and
 * opens the menu with Tab. It then waits until the page shows the player's name and the screen has
 * done its first push. `clickOn` turns an element's bounding box, measured as a fraction of the
 * page, into a real click in window coordinates. `leave` closes the screen, disconnects, resets
 * the menu key to Tab, clears the page cache and restores `valtetec.gameDir`.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.game.GameHost;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_412;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The main menu and the map as pages of the MCEF stand-in (Chromium), joined to the ValtetecCore stand-in. */
class ValtetecMenuTest {
    /**
     * One 30-second bound used by `eval`, `await` and the map-state loop.
     */
    private static final long TIMEOUT_MILLIS = 30_000;
    /** Answers to the scripts this test runs in a page, as console lines "TEST_MENU:<json>". */
    private static final BlockingQueue<String> ANSWERS = new LinkedBlockingQueue<>();

    /**
     * JUnit makes a new directory for each test and deletes it afterwards.
     */
    @TempDir
    Path gameDir;
    private final class_310 client = class_310.method_1551();
    /**
     * Read when each test instance is created, so `leave` can restore the exact earlier value, or
     * its absence.
     */
    private final String previousGameDir = System.getProperty("valtetec.gameDir");

    @BeforeAll
    static void listen() {
        // The handler is static and added once, so it serves every test and every browser of this
        // client.
        MCEF.getClient().addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message,
                    String source, int line) {
                // Only lines from this test return true, which marks them as handled.
                // `substring(10)` strips the 10-character "TEST_MENU:" prefix.
                return message.startsWith("TEST_MENU:") && ANSWERS.add(message.substring(10));
            }
        });
    }

    @AfterEach
    void leave() {
        // The screen is closed before disconnecting.
        client.method_1507(null);
        class_412.disconnect(client);
        // One test rebinds the menu key to M in the page, so it is set back to Tab here.
        ValtetecClient.setMenuKey(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_TAB));
        ValtetecWebAssets.clearCache();
        if (previousGameDir == null) {
            System.clearProperty("valtetec.gameDir");
        } else {
            System.setProperty("valtetec.gameDir", previousGameDir);
        }
    }

    /** Joins the stand-in server in a fresh game directory and opens the menu with Tab, its page showing the data. */
    private MCEFBrowser joinAndOpenMenu() throws Exception {
        // Set before `clearCache`, so the pages are copied again into this test's directory.
        System.setProperty("valtetec.gameDir", gameDir.toString());
        // The pages are copied once a run, but each test has its own game directory (deleted after it).
        ValtetecWebAssets.clearCache();
        GameHost.start();
        DiverCraftServerConnector.connect(client);
        GameHost.ticks(2);
        // Tab held: its auto-repeat reaches the open menu, and one physical press toggles it once.
        GameHost.keyDown(GLFW.GLFW_KEY_TAB);
        GameHost.ticks(2);
        // The second `keyDown`, with no `keyUp` before it, acts as the auto-repeat. The assertion
        // below shows the repeat did not close the menu.
        GameHost.keyDown(GLFW.GLFW_KEY_TAB);
        GameHost.tick();
        GameHost.keyUp(GLFW.GLFW_KEY_TAB);
        GameHost.tick();
        assertInstanceOf(ValtetecMenuScreen.class, client.field_1755);
        MCEFBrowser page = browser(ValtetecMenuScreen.class);
        // `eval` returns parsed JSON, so the name is compared in its JSON form with quotes.
        awaitPage(page, "document.getElementById('nombre').textContent", "\"Bell\"");
        // A user sees the page only once it is drawn, after the screen's one-shot push of its settings.
        var pushed = ValtetecMenuScreen.class.getDeclaredField("initialSyncPushed");
        pushed.setAccessible(true);
        await(() -> {
            try {
                return pushed.getBoolean(client.field_1755);
            } catch (IllegalAccessException exception) {
                // A `BooleanSupplier` cannot throw checked exceptions, so the reflective failure
                // is wrapped.
                throw new IllegalStateException(exception);
            }
        }, "the menu's first push");
        return page;
    }

    private static MCEFBrowser browser(Class<?> screen) throws ReflectiveOperationException {
        var field = screen.getDeclaredField("browser");
        field.setAccessible(true);
        // `get(null)` works because the `browser` field is static, so a single browser serves the
        // screen class.
        return (MCEFBrowser) field.get(null);
    }

    /** The JSON of a page expression, while the game keeps ticking and drawing. */
    private static JsonElement eval(MCEFBrowser page, String expression) throws InterruptedException {
        // Clearing the queue keeps a late answer to an earlier script from being taken as this
        // one's.
        ANSWERS.clear();
        page.executeJavaScript("console.log('TEST_MENU:' + JSON.stringify(" + expression + "))", "", 0);
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            GameHost.tick();
            GameHost.frame();
            // Each round waits up to 50 ms for an answer, after a tick and a frame.
            String answer = ANSWERS.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) {
                // `JSON.stringify(undefined)` gives undefined, which logs as
                // "TEST_MENU:undefined". That answer maps to null.
                return answer.equals("undefined") ? null : JsonParser.parseString(answer);
            }
        }
        throw new AssertionError("the page did not answer " + expression);
    }

    private static void awaitPage(MCEFBrowser page, String expression, String json) throws InterruptedException {
        await(() -> {
            try {
                // The comparison is by JSON text. A page string Bell matches "\"Bell\"", and a
                // null result matches "null".
                return json.equals(String.valueOf(eval(page, expression)));
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }, expression + " = " + json);
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // The condition is checked before each tick, so if it already holds, nothing runs.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            GameHost.tick();
            GameHost.frame();
            Thread.sleep(50);
        }
    }

    private void clickOn(MCEFBrowser page, String selector) throws InterruptedException {
        // A top of 0 means the page fills the whole window height.
        clickOn(page, selector, 0);
    }

    /** A real left click, through the screen and the browser (below a header this high), on the middle of the page's element. */
    private void clickOn(MCEFBrowser page, String selector, int top) throws InterruptedException {
        // The box centre is returned as fractions of the page's size. The selector is wrapped in a
        // JSON string, which is also a valid JavaScript string literal.
        JsonObject box = eval(page, "(r => ({x: (r.left + r.right) / 2 / innerWidth, y: (r.top + r.bottom) / 2"
                + " / innerHeight}))(document.querySelector(" + new JsonPrimitive(selector) + ").getBoundingClientRect())")
                .getAsJsonObject();
        // With a header of 34, a window height of 240 and a fraction of 0.5, y comes to 34 + 0.5 ×
        // 206 = 137.
        GameHost.click(box.get("x").getAsDouble() * client.method_22683().method_4486(),
                top + box.get("y").getAsDouble() * (client.method_22683().method_4502() - top));
    }

    private String serverStatus(String questId) {
        // Scans only the story quests in the server's data, and returns null if no quest has that
        // id.
        for (JsonElement quest : client.method_1562().server().state().data().getAsJsonObject("quests")
                .getAsJsonArray("story")) {
            if (quest.getAsJsonObject().get("id").getAsString().equals(questId)) {
                return quest.getAsJsonObject().get("status").getAsString();
            }
        }
        return null;
    }

    @Test
    void tabOpensTheMenuWithTheDataAndAClickOnAcceptReachesTheServer() throws Exception {
        MCEFBrowser page = joinAndOpenMenu();
        assertEquals(List.of("Registro en el Gremio", "La torre de Babel", "Limpieza del primer piso",
                "Recado de Miach", "Festival de Monsterphilia", "Bajar al quinto piso"),
                eval(page, "[...document.querySelectorAll('#misiones h3')].map(h => h.textContent)")
                        .getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList());

        clickOn(page, "[data-action='ACCEPT_QUEST:historia_torre']");
        // Waits on the server's own data, not on the page.
        await(() -> "active".equals(serverStatus("historia_torre")), "the server to accept the quest");
        // The server's new sync reaches the page: the quest now offers tracking instead of accepting.
        awaitPage(page, "!!document.querySelector(\"[data-action='TRACK_QUEST:historia_torre']\")", "true");

        // A window resize runs the screen's init again: the page keeps the section the user chose.
        clickOn(page, "[data-section=ajustes]");
        awaitPage(page, "document.querySelector('main > section.visible').id", "\"ajustes\"");
        // This call reruns the screen's init. The next line reads the section at once, with no
        // waiting, so the section must survive the rerun itself.
        client.method_15993();
        assertEquals("\"ajustes\"", String.valueOf(eval(page, "document.querySelector('main > section.visible').id")));
    }

    @Test
    void dialogueSettingsAndTheMenuKeyChosenInThePageSurviveARestart() throws Exception {
        MCEFBrowser page = joinAndOpenMenu();
        // A single script clicks three controls: fast speed, click advance, and the capture button
        // for the menu key.
        page.executeJavaScript("for (const s of ['[data-speed=fast]', '[data-mode=click]', '#capturar'])"
                + " document.querySelector(s).click()", "", 0);
        // The label changes only once the page is waiting for a key, so M is pressed after that.
        awaitPage(page, "document.getElementById('tecla-menu').textContent", "\"Pulsa una tecla…\"");
        GameHost.key(GLFW.GLFW_KEY_M);
        awaitPage(page, "document.getElementById('tecla-menu').textContent", "\"M\"");

        // A restart: the binding back at its default, then the game directory read afresh.
        var menuKey = ValtetecClient.class.getDeclaredField("menuKey");
        menuKey.setAccessible(true);
        ((class_304) menuKey.get(null)).method_1422(class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_TAB));
        client.useGameDir(gameDir.toFile());
        // Rereading the game directory must restore M from what the page saved.
        assertEquals("M", ValtetecClient.menuKeyName());
        assertEquals(new NpcDialoguePreferences.Settings(NpcDialoguePreferences.Speed.FAST,
                NpcDialoguePreferences.AdvanceMode.CLICK), NpcDialoguePreferences.loadSettings(gameDir));
    }

    @Test
    void seeingAQuestOnTheMapInjectsItsTargetAndBackReturnsToTheMenu() throws Exception {
        MCEFBrowser page = joinAndOpenMenu();
        // A description with markup characters is shown as the server wrote it.
        String description = "Diosa de la familia <Hestia> & patrona";
        // Catalogue entry 1 is Hestia's, as the description checked on her marker below shows.
        client.method_1562().server().state().data().getAsJsonArray("trackerCatalog").get(1).getAsJsonObject()
                .addProperty("description", description);
        ValtetecClient.requestSync();
        // The map is opened only after the client holds the new description, so the map can show
        // it.
        await(() -> ValtetecClient.getTrackerTargets().stream().anyMatch(t -> description.equals(t.description())),
                "the new description");
        // The `^=` prefix matches the festival's map action whatever follows its last colon.
        clickOn(page, "[data-action^='OPEN_MAP_LOC:evento_festival:']");
        await(() -> client.field_1755 instanceof ValtetecMapScreen, "the map");

        JsonObject state = null;
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Keeps asking the map page until `window.__valtetecState` is set. Both undefined and JSON
        // null count as not yet set.
        while (state == null && System.currentTimeMillis() < deadline) {
            JsonElement injected = eval(browser(ValtetecMapScreen.class), "window.__valtetecState");
            state = injected == null || injected.isJsonNull() ? null : injected.getAsJsonObject();
        }
        assertEquals(List.of(true, 0.5, -16.5, "Plaza central"), List.of(state.get("hasTarget").getAsBoolean(),
                state.get("tx").getAsDouble(), state.get("tz").getAsDouble(), state.get("tName").getAsString()));

        // The stand-in map shows a marker for each place and NPC of this world; Hestia's "RASTREAR" reaches the server.
        MCEFBrowser map = browser(ValtetecMapScreen.class);
        // These are the four markers the map shows, in order. The catalogue's `lugar_piso5` is not
        // among them.
        assertEquals(List.of("npc_eina", "npc_hestia", "lugar_babel", "lugar_plaza"), eval(map,
                "[...document.querySelectorAll('.valtetec-npc-marker')].map(m => m.dataset.npcId)").getAsJsonArray()
                .asList().stream().map(JsonElement::getAsString).toList());
        // The trailing space makes this a prefix for selectors of elements inside Hestia's marker.
        String hestia = ".valtetec-npc-marker[data-npc-id=npc_hestia] ";
        // The test waits for the marker's bound flag before clicking, so the clicks reach a marker
        // the page has set up.
        awaitPage(map, "document.querySelector('" + hestia + "').dataset.valtetecBound", "\"true\"");
        // The raw text with < > & must come back unchanged as textContent, so it was shown as
        // text.
        assertEquals(description, eval(map, "document.querySelector('" + hestia + "p').textContent").getAsString());
        // The 34-unit header sits above the map page, so clicks are mapped below it.
        clickOn(map, hestia + ".valtetec-npc-marker__pin", 34);
        clickOn(map, hestia + ".valtetec-npc-marker__track", 34);
        // `toString` of a JSON string includes its quotes.
        await(() -> client.method_1562().server().state().data().get("navigationTarget").toString()
                .equals("\"npc_hestia\""), "the server to track Hestia");

        // A click at GUI 20,12, inside the header, must bring the menu back.
        GameHost.click(20, 12);
        assertInstanceOf(ValtetecMenuScreen.class, client.field_1755);
        MCEFBrowser menu = browser(ValtetecMenuScreen.class);
        awaitPage(menu, "document.getElementById('nombre').textContent", "\"Bell\"");

        // The menu key closes the map, and that one press does not open the menu again.
        clickOn(menu, "[data-action='OPEN_MAP']");
        await(() -> client.field_1755 instanceof ValtetecMapScreen, "the map again");
        GameHost.keyDown(GLFW.GLFW_KEY_TAB);
        GameHost.ticks(2);
        GameHost.keyUp(GLFW.GLFW_KEY_TAB);
        // Opening the map left Tab up, and this press is released here. After it, no screen must
        // be open: the map is closed and the menu is not reopened.
        assertEquals(null, client.field_1755);
    }
}
