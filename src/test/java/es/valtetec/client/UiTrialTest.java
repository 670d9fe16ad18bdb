package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.game.GameHost;
import net.minecraft.class_310;
import net.minecraft.class_412;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The UI comparison trial, opened with its command in Valtetec mode (the in-process server stand-in). */
class UiTrialTest {
    private static final int GOLD = 0xD8AC52;
    private static final int DARK = 0x191A1D;
    private final class_310 client = class_310.method_1551();

    @BeforeEach
    void join() {
        GameHost.start();
        DiverCraftServerConnector.connect(client);
        GameHost.ticks(2);
    }

    @AfterEach
    void leave() {
        class_412.disconnect(client);
    }

    @Test
    void nativeHotspotChangesTheViewAndIsRecorded() {
        GameHost.command("danmachiclient interfaz nativo");
        assertInstanceOf(UiTrialScreen.class, client.field_1755);
        assertEquals(GOLD, pixel(GameHost.frame(), 700, 236), "story: first card's bar");

        // The "Diarias" row of the side bar (design box 20,250 180×48).
        GameHost.click(guiX(110), guiY(274));
        BufferedImage daily = GameHost.frame();
        assertEquals(GOLD, pixel(daily, 750, 286), "daily: second card's bar");
        assertFalse(pixel(daily, 700, 236) == GOLD, "no story card");

        JsonObject record = closeAndReadRecord();
        assertEquals(List.of("native", true, true), List.of(record.get("mode").getAsString(),
                record.get("valid").getAsBoolean(), record.get("presented").getAsBoolean()));
        JsonObject action = record.getAsJsonArray("actions").get(0).getAsJsonObject();
        assertEquals(List.of("daily", "dark-daily"), List.of(action.get("action").getAsString(), action.get("scene").getAsString()));
    }

    @Test
    void webFrameIsPresentedOnlyAfterThePageAcknowledgedItsGeneration() throws InterruptedException {
        GameHost.command("danmachiclient interfaz web");
        awaitGold(700, 236);

        GameHost.key(68); // D: the daily view is a new generation for the page
        // Without a tick the game cannot read the page's acknowledgement, however long the page had.
        Thread.sleep(600);
        BufferedImage waiting = GameHost.frame();
        // All three points are checked: the story card, the daily card and a third point, none
        // drawn before the acknowledgement.
        assertEquals(List.of(DARK, DARK, DARK), List.of(pixel(waiting, 700, 236), pixel(waiting, 750, 286), pixel(waiting, 650, 180)),
                "only the plain background until acknowledged");
        awaitGold(750, 286);

        JsonObject record = closeAndReadRecord();
        assertEquals(List.of("web_fresh", true), List.of(record.get("mode").getAsString(), record.get("valid").getAsBoolean()));
        assertEquals("daily", record.getAsJsonArray("actions").get(0).getAsJsonObject().get("action").getAsString());
    }

    @Test
    void pageCarriesTheSameScenesAsTheSceneFile() throws java.io.IOException {
        // The page is extracted alone (file:// cannot fetch), so it draws from its own copy of scenes.json.
        String page = resource("trial.html");
        // The JSON starts just past the '>' that closes the tag with id="scenes" and ends at the
        // next </script>. Both sides are compared after parsing, so formatting differences do not
        // count.
        int start = page.indexOf('>', page.indexOf("id=\"scenes\"")) + 1;
        assertEquals(JsonParser.parseString(resource("scenes.json")),
                JsonParser.parseString(page.substring(start, page.indexOf("</script>", start))));
    }

    @ParameterizedTest
    @ValueSource(strings = {"valtetec_client:textures/gui/title_background.png", "valtetec_client:ui_trial/layers/../../../fabric.mod.json"})
    void sceneFileWithALayerOutsideTheLayersFolderIsRefused(String texture) throws Exception {
        GameHost.command("danmachiclient interfaz desactivar"); // the scene file is read again
        // toURI resolves to the file on disk. This works only while resources come from a
        // directory, not from a jar.
        Path file = Path.of(UiTrialAssets.class.getResource("/assets/valtetec_client/ui_trial/scenes.json").toURI());
        byte[] good = Files.readAllBytes(file);
        try {
            // replaceFirst takes a regex. The dots in the pattern match any character, and the
            // replacements must hold no $ or \ to be taken literally.
            Files.writeString(file, new String(good, StandardCharsets.UTF_8).replaceFirst("valtetec_client:ui_trial/layers/panel.png", texture));
            // If a killed run leaves it behind, the build copies the real file over it again.
            assertTrue(file.toFile().setLastModified(0));
            GameHost.command("danmachiclient interfaz nativo");
        } finally {
            // The original bytes are restored in finally, so a failing command cannot leave the
            // altered file for later tests.
            Files.write(file, good);
            GameHost.command("danmachiclient interfaz desactivar");
        }
        JsonObject record = closeAndReadRecord();
        // Both textures are refused the same way: one lies outside the layers folder, the other
        // leaves it with "..".
        assertEquals(List.of(false, false), List.of(record.get("valid").getAsBoolean(), record.get("presented").getAsBoolean()));
        assertEquals("renderer_error", record.get("invalid_reason").getAsString());
    }

    private static String resource(String name) throws java.io.IOException {
        try (var in = UiTrialTest.class.getResourceAsStream("/assets/valtetec_client/ui_trial/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Ticks and draws until the design point shows the gold marker (bounded: a fresh browser starts first). */
    private void awaitGold(double x, double y) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (pixel(GameHost.frame(), x, y) != GOLD) {
            assertTrue(System.nanoTime() < deadline, "no frame with the marker at " + x + "," + y);
            GameHost.tick();
            Thread.sleep(20);
        }
    }

    /** Esc closes the screen, which writes the record; "informe" names the file. */
    private JsonObject closeAndReadRecord() {
        // 256 is GLFW's Escape key.
        GameHost.key(256);
        // The trial answers through the player's chat, which the next tick shows.
        GameHost.command("danmachiclient interfaz informe");
        GameHost.tick();
        // The answer is the newest chat line, shown only after the tick above.
        String line = GameHost.chat().getLast();
        String prefix = "Mediciones guardadas en ";
        assertTrue(line.startsWith(prefix), line);
        try {
            // The record is the file's last line, one JSON object per line.
            return JsonParser.parseString(Files.readAllLines(Path.of(line.substring(prefix.length()))).getLast()).getAsJsonObject();
        } catch (java.io.IOException exception) {
            throw new AssertionError(exception);
        }
    }

    private UiTrialNativeRenderer.Viewport viewport() {
        return UiTrialNativeRenderer.fit(client.method_22683().method_4486(), client.method_22683().method_4502());
    }

    private double guiX(double designX) {
        return viewport().left() + designX * viewport().scale();
    }

    private double guiY(double designY) {
        return viewport().top() + designY * viewport().scale();
    }

    /** The frame's colour at a point of the 1100 × 790 design (points right of the chat list, GUI x > 322). */
    private int pixel(BufferedImage frame, double designX, double designY) {
        double scale = client.method_22683().method_4495();
        // GUI to framebuffer pixels by the window scale, with alpha masked off. For example, at
        // scale 2, GUI x 350 reads pixel 700.
        return frame.getRGB((int) (guiX(designX) * scale), (int) (guiY(designY) * scale)) & 0xFFFFFF;
    }
}
