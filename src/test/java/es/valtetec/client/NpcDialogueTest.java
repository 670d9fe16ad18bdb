/*
 * Plays NPC dialogues in the running game through GameHost: the player joins with chosen dialogue
 * preferences, stands by Hestia and right-clicks. The tests then watch the rendered frame and the
 * answers the connected server records. They cover a choice sent once and followed by a new
 * session's completion, the notice shown on walking away unanswered, a distance dismissal after
 * cancelling, and payloads that must be refused. After each test the GUI scale is restored and the
 * preferences file deleted, so later tests start from defaults.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.game.GameHost;
import net.minecraft.class_310;
import net.minecraft.class_412;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** NPC dialogues from the ValtetecCore stand-in: a right click near Hestia starts hers. */
class NpcDialogueTest {
    /**
     * A payload that parse accepts. The parameterized test overrides one or two of its fields to
     * build each invalid case.
     */
    private static final String VALID = "{\"sessionId\":\"8d1f6a52-3c1e-4f7a-9b0e-2a4c6e8f0a1b\",\"speaker\":\"Hestia\","
            + "\"baseDelayMs\":250,\"paragraphs\":[\"Hola\"],\"choices\":[{\"id\":\"si\",\"label\":\"Sí\"}]}";
    private final class_310 client = class_310.method_1551();

    @AfterEach
    void leave() throws Exception {
        // Disconnects, sets the GUI scale back to 0 and applies it, then deletes the saved
        // preferences. This undoes what talkToHestia changed, because the client is shared across
        // tests.
        class_412.disconnect(client);
        client.field_1690.method_42474().method_41748(0);
        client.method_15993();
        Files.deleteIfExists(client.field_1697.toPath().resolve("config/valtetec_client_dialogue.properties"));
    }

    /** Joins with the preferences set, stands by Hestia (paragraphs of 250 ms base) and right-clicks. */
    private void talkToHestia(NpcDialoguePreferences.Speed speed, NpcDialoguePreferences.AdvanceMode mode)
            throws Exception {
        GameHost.start();
        // GUI scale 2 (640 x 360): the panel is 190 wide, so the choice labels fit their buttons.
        client.field_1690.method_42474().method_41748(2);
        client.method_15993();
        Path gameDir = client.field_1697.toPath();
        // The preferences are saved before connecting, so the dialogue starts with them.
        NpcDialoguePreferences.saveSpeed(gameDir, speed);
        NpcDialoguePreferences.saveAdvanceMode(gameDir, mode);
        DiverCraftServerConnector.connect(client);
        GameHost.ticks(2);
        // Sets Hestia's base paragraph delay in the server's state after the two ticks of joining,
        // so every test gets 250 ms paragraphs whatever the state held before.
        client.method_1562().server().state().data().getAsJsonObject("dialogues").getAsJsonObject("npc_hestia")
                .addProperty("baseDelayMs", 250);
        // Places the player close enough to Hestia for the right click to start her dialogue; a
        // later move to z 20 takes the player out of range.
        client.field_1724.x = -4.5;
        client.field_1724.z = 6.0;
        GameHost.rightClick();
        tickUntil(this::panelShown);
    }

    private List<String> received() {
        // The answers the server has received for dialogues. The tests split each one on a space
        // into a session id and an answer id.
        return client.method_1562().server().dialogues().received;
    }

    @Test
    void aChoiceIsSentOnceAndTheNextStepsLastParagraphCompletes() throws Exception {
        talkToHestia(NpcDialoguePreferences.Speed.FAST, NpcDialoguePreferences.AdvanceMode.AUTOMATIC);
        tickUntil(() -> client.field_1755 instanceof NpcDialogueScreen);
        // At FAST each 250 ms paragraph lasts 150 ms, and the 400 ms wait lets automatic mode
        // reach the choice buttons before they are located in the frame.
        sleepTicking(400);
        int firstChoiceY = choiceRows(GameHost.frame()).getFirst();

        // The same choice is clicked twice but must be sent only once. The two answers expected
        // are that choice and the next step's completion.
        GameHost.click(600, firstChoiceY);
        GameHost.click(600, firstChoiceY);
        tickUntil(() -> received().size() == 2);

        String[] choice = received().get(0).split(" ");
        String[] complete = received().get(1).split(" ");
        assertEquals(List.of("falna", "__complete"), List.of(choice[1], complete[1]));
        // The completion carries a different session id from the choice, which shows the choice
        // started a new step.
        assertNotEquals(choice[0], complete[0], "the next step is a new session");
        tickUntil(() -> !panelShown());
        assertNull(client.field_1755);
    }

    @Test
    void walkingOffUnansweredShowsTheNotice() throws Exception {
        talkToHestia(NpcDialoguePreferences.Speed.NORMAL, NpcDialoguePreferences.AdvanceMode.CLICK);
        client.field_1724.z = 20.0;
        // CLICK mode never advances with time, so after walking off the dialogue is still
        // unanswered, and a second of ticking leaves the notice on screen.
        sleepTicking(1000);

        assertTrue(panelShown(), "the notice stays for 4.5 s");
        assertTrue(received().isEmpty());
    }

    @Test
    void aDistanceDismissalAfterTheAnswerOnlyCloses() throws Exception {
        talkToHestia(NpcDialoguePreferences.Speed.FAST, NpcDialoguePreferences.AdvanceMode.AUTOMATIC);
        tickUntil(() -> client.field_1755 instanceof NpcDialogueScreen);
        // 256 is GLFW's Escape key. Closing the screen sends the session's __cancel answer first,
        // and the dismissal below reuses that session id.
        GameHost.key(256);
        String session = received().getFirst().split(" ")[0];
        assertEquals(session + " __cancel", received().getFirst());

        NpcDialogueScreen.handlePayload("{\"sessionId\":\"" + session + "\",\"dismiss\":true,\"reason\":\"distance\"}");
        // The answer has already been sent, so the distance dismissal must only close the
        // dialogue: after a second no panel and no screen remain.
        sleepTicking(1000);

        assertFalse(panelShown());
        assertNull(client.field_1755);
    }

    @ParameterizedTest
    @ValueSource(strings = {"\"sessionId\":\"8d1f6a52\"", "\"baseDelayMs\":249", "\"baseDelayMs\":30001",
            "\"paragraphs\":[],\"choices\":[]", "\"choices\":[{\"id\":\"Sí\",\"label\":\"Sí\"}]"})
    void invalidPayloadsAreRefused(String change) {
        // The untouched payload parses, so each failure below comes from the changed field alone.
        assertDoesNotThrow(() -> NpcDialogueScreen.parse(VALID));
        JsonObject payload = JsonParser.parseString(VALID).getAsJsonObject();
        // JsonObject.add replaces an existing member, so each value overrides the matching field
        // of VALID. One case replaces both paragraphs and choices with empty arrays.
        JsonParser.parseString("{" + change + "}").getAsJsonObject().entrySet()
                .forEach(field -> payload.add(field.getKey(), field.getValue()));
        assertThrows(RuntimeException.class, () -> NpcDialogueScreen.handlePayload(payload.toString()));
    }

    /** The panel's dark background near its bottom-right corner (GUI 618, 346; the panel ends at 628, 348). */
    private boolean panelShown() {
        // The frame is at GUI scale 2, so GUI 618, 346 is pixel 1236, 692. All three channels
        // below 0x40 counts as the dark panel.
        int rgb = GameHost.frame().getRGB(1236, 692);
        return (rgb & 0xFF) < 0x40 && (rgb >> 8 & 0xFF) < 0x40 && (rgb >> 16 & 0xFF) < 0x40;
    }

    /** GUI y centres of the choice buttons, found by their fill at GUI x 612 (they end at 619). */
    private static List<Integer> choiceRows(BufferedImage frame) {
        List<Integer> rows = new ArrayList<>();
        int start = -1;
        // The scan runs one row past the last, treating it as a non-button pixel, so a button
        // touching the bottom edge is still closed and recorded.
        for (int y = 0; y <= frame.getHeight(); y++) {
            int rgb = y < frame.getHeight() ? frame.getRGB(1224, y) & 0xFFFFFF : 0;
            // A pixel in either of these two exact fill colours counts as part of a button.
            boolean button = rgb == 0x171717 || rgb == 0x292929;
            if (button && start < 0) {
                start = y;
            } else if (!button && start >= 0) {
                // start and y are frame rows, so their sum divided by 4 is their midpoint halved
                // to GUI scale 2. For example, rows 200 to 240 give 110.
                rows.add((start + y) / 4);
                start = -1;
            }
        }
        return rows;
    }

    private static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails after 5 seconds of wall time, ticking the game about every 10 ms until the
            // condition holds.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            GameHost.tick();
            Thread.sleep(10);
        }
    }

    private static void sleepTicking(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Ticks for a fixed wall-clock time rather than a tick count, because the dialogue timings
        // are in milliseconds.
        while (System.currentTimeMillis() < end) {
            GameHost.tick();
            Thread.sleep(10);
        }
    }
}
