/*
 * Tests the client against the ValtetecCore server, joined through the connector as the title
 * screen's Play does. Some tests first set System properties named by ValtetecCore or connector
 * constants, to make the handshake be refused, malformed or delayed, or to point at another host.
 * `leave` disconnects and clears all five properties, so no setting leaks into the next test. The
 * tests check the connection state, the status line of the `danmachiclient` command, the synced
 * target, tracker catalogue and HUD snapshot, and the gold stripe of the quest panel in rendered
 * frames. `serverData` returns the server's live JSON, so editing it changes what later syncs
 * send.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.List;

import es.valtetec.client.ValtetecClient.ConnectionState;
import host.game.GameHost;
import host.server.ValtetecCore;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The mod against the ValtetecCore stand-in, joined the way the title screen's Play does. */
class ValtetecConnectionTest {
    /**
     * The quest panel's gold, compared against RGB with alpha masked off.
     */
    private static final int GOLD = 0xD8AC52;
    private final class_310 client = class_310.method_1551();

    @AfterEach
    void leave() {
        class_412.disconnect(client);
        for (String setting : List.of(ValtetecCore.REFUSE, ValtetecCore.MALFORMED_ACK, ValtetecCore.NO_CHANNEL,
                ValtetecCore.CHANNEL_AFTER_TICKS, DiverCraftServerConnector.SERVER_PROPERTY)) {
            // Cleared even if the test never set it, which does no harm.
            System.clearProperty(setting);
        }
    }

    /** Play: the attempt joins on the next tick; the handshake is answered in that tick, the syncs in the next. */
    private void join() {
        GameHost.start();
        DiverCraftServerConnector.connect(client);
        // Two ticks: the join happens on the first, and the syncs arrive on the second.
        GameHost.ticks(2);
    }

    private static String status() {
        // Returns the first line of the command's reply, which is the status text.
        return GameHost.command("danmachiclient").getFirst();
    }

    private JsonObject serverData() {
        // The server's state object is edited in place. The edits are not a copy, so the client
        // picks them up on its next sync.
        return client.method_1562().server().state().data();
    }

    @Test
    void compatibleServerSyncsTargetCatalogueAndHudUntilTheDisconnect() {
        join();

        assertEquals(ConnectionState.COMPATIBLE, ValtetecClient.connectionState());
        assertEquals(DiverCraftServerConnector.State.CONNECTED, DiverCraftServerConnector.state());
        // The status line pairs the mod version with a description of the connection state.
        assertEquals("ValtetecClient 0.23.0 activo · conexión: servidor compatible", status());
        ValtetecClient.TrackedQuest target = ValtetecClient.getCurrentTrackedQuest();
        // The quest's NPC target at x 18.5, z -6.5, which the server chose, so `manual` is false.
        assertEquals(List.of("historia_gremio", "Eina Tulle", 18.5, -6.5, false),
                List.of(target.id, target.targetName, target.x, target.z, target.manual));
        assertEquals(List.of("npc_eina", "npc_hestia", "lugar_babel", "lugar_plaza", "lugar_piso5"),
                ValtetecClient.getTrackerTargets().stream().map(ValtetecClient.TrackerTarget::id).toList());
        ValtetecHudState.Snapshot hud = ValtetecHudState.snapshot();
        assertEquals(List.of("Bell", 2, 17, 40), List.of(hud.playerName(), hud.level(), hud.health(), hud.maxMana()));
        assertEquals(List.of("historia_gremio", "diaria_goblins", "mazmorra_piso5"),
                hud.activeQuests().stream().map(ValtetecHudState.Quest::id).toList());
        assertTrue(ValtetecClient.isValtetecModeActive());

        // Choosing an NPC in the menu: the server's answer makes it the manual target.
        ValtetecClient.toggleNpcTracking("npc_hestia");
        // One tick is enough for the server's answer to the tracking request.
        GameHost.tick();
        target = ValtetecClient.getCurrentTrackedQuest();
        assertEquals(List.of("npc_hestia", true, -4.5), List.of(target.id, target.manual, target.x));

        class_412.disconnect(client);
        // The disconnect alone resets the status, the world, the HUD sync and the tracker list,
        // with no further tick.
        assertEquals("ValtetecClient 0.23.0 activo · conexión: sin conexión", status());
        assertNull(client.field_1687);
        assertFalse(ValtetecHudState.hasServerSync());
        assertTrue(ValtetecClient.getTrackerTargets().isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {ValtetecCore.REFUSE, ValtetecCore.MALFORMED_ACK})
    void refusedOrMalformedAcknowledgementLeavesTheClientIncompatibleWithoutHud(String setting) {
        // Any of these properties is turned on by the value "true".
        System.setProperty(setting, "true");
        join();
        // Twenty more ticks give the client time to recover. It must still be incompatible
        // afterwards.
        GameHost.ticks(20);

        assertEquals("ValtetecClient 0.23.0 activo · conexión: servidor incompatible", status());
        assertFalse(ValtetecClient.isValtetecModeActive());
        assertFalse(ValtetecHudState.hasServerSync());
        // Rows 11 to 60 are where the quest panel would show its stripe.
        assertFalse(goldInPanelStripe(GameHost.frame(), 11, 60), "no quest panel");
    }

    @Test
    void withoutTheChannelTheHandshakeWaitsForTheTwentiethTickRetry() {
        // The server opens the channel only after five ticks.
        System.setProperty(ValtetecCore.CHANNEL_AFTER_TICKS, "5");
        join();
        assertEquals("ValtetecClient 0.23.0 activo · conexión: canal no disponible", status());

        // 2 ticks from join plus 15 makes 17 ticks: the channel is open, but the client has not
        // retried yet.
        GameHost.ticks(15);
        assertEquals(ConnectionState.UNAVAILABLE, ValtetecClient.connectionState(), "channel open, retry not due");
        // 17 plus 6 makes 23 ticks, which is past the retry at tick 20 and allows the tick for its
        // answer.
        GameHost.ticks(6);
        assertEquals(ConnectionState.COMPATIBLE, ValtetecClient.connectionState());
        assertTrue(ValtetecHudState.hasServerSync());
    }

    @Test
    void badCatalogueKeepsTheLastGoodOneWhileTheRestUpdates() {
        join();
        JsonArray catalogue = serverData().getAsJsonArray("trackerCatalog");
        // A deep copy of the first entry repeats its id, which makes the whole catalogue bad.
        catalogue.add(catalogue.get(0).deepCopy());
        serverData().getAsJsonObject("player").addProperty("level", 3);

        ValtetecClient.requestSync();
        GameHost.tick();

        // The five targets from the last good catalogue remain, while the level of 3 from the same
        // sync is applied.
        assertEquals(5, ValtetecClient.getTrackerTargets().size());
        assertEquals(3, ValtetecHudState.snapshot().level());
    }

    @Test
    void hudPollRedrawsThePanelFromTheHudSync() {
        join();
        // The chat list is drawn over the panel's lower rows: the lines of earlier tests fade first.
        GameHost.ticks(200);
        assertTrue(goldInPanelStripe(GameHost.frame(), 117, 127), "three contracts: the panel reaches the band");
        // The locator dot is moved once (by the mixin, not again with the info bar): its top is the layout's.
        BufferedImage frame = GameHost.frame();
        int scale = (int) client.method_22683().method_4495();
        // The draw context wraps the frame itself. The returned top is in GUI units, so it is
        // multiplied by the scale to find the pixel row.
        int locatorTop = ValtetecHudRenderer.relocatedLocatorTop(new class_332(frame, scale));
        assertEquals(0xFFFFFF, frame.getRGB(frame.getWidth() / 2, locatorTop * scale) & 0xFFFFFF, "locator dot");
        serverData().getAsJsonObject("player").addProperty("health", 5);
        // Completing the first daily quest leaves two active quests out of three.
        serverData().getAsJsonObject("quests").getAsJsonArray("daily").get(0).getAsJsonObject()
                .addProperty("status", "completed");

        // Ten ticks are given for the HUD poll to pick up the edited server data.
        GameHost.ticks(10);

        ValtetecHudState.Snapshot hud = ValtetecHudState.snapshot();
        assertEquals(List.of(5, 2), List.of(hud.health(), hud.activeQuests().size()));
        assertFalse(goldInPanelStripe(GameHost.frame(), 117, 127), "two contracts: a shorter panel");
    }

    @Test
    void anotherMachineCannotBeReached() {
        // A host other than the local server makes the connector fail without opening a
        // connection.
        System.setProperty(DiverCraftServerConnector.SERVER_PROPERTY, "play.example.org:25565");
        GameHost.start();
        DiverCraftServerConnector.connect(client);
        GameHost.ticks(2);

        assertEquals(DiverCraftServerConnector.State.FAILED, DiverCraftServerConnector.state());
        assertNull(client.method_1562());
        assertEquals("ValtetecClient 0.23.0 activo · conexión: sin conexión", status());
    }

    /** Whether the quest panel's gold left stripe (GUI x 11..13) shows anywhere between the GUI rows. */
    private boolean goldInPanelStripe(BufferedImage frame, int fromY, int toY) {
        int scale = (int) client.method_22683().method_4495();
        // Checks column 12, the middle of the stripe, on each GUI row, scaled to a frame pixel. It
        // returns at the first gold pixel it finds.
        for (int y = fromY; y <= toY; y++) {
            if ((frame.getRGB(12 * scale, y * scale) & 0xFFFFFF) == GOLD) {
                return true;
            }
        }
        return false;
    }
}
