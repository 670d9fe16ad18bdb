/*
 * Tests the porter bag container screen that the server's open action brings up. Each test joins
 * the server, fires the open action and keeps the resulting screen; `leave` disconnects
 * afterwards. The web layer holds a geometry that the page reports: slot cells, category tabs,
 * sort controls and scroll areas. The screen moves its slots to match that geometry one frame
 * later, so `awaitLayout` ticks and draws until a geometry exists. `report` rebuilds a geometry
 * into the JSON shape the page reports, so single faults can be applied to it. Those faulted
 * reports are then fed to the private `acceptLayout` to check that each one is refused.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import es.valtetec.client.PorterInventoryControls.Rect;
import host.game.GameHost;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_476;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The porter bag opened by the server's open action, shown by porter.html in Chromium. */
class PorterBagTest {
    /** The bag has 6 rows (54 slots); player slots follow. */
    private static final int BAG = 54;
    /**
     * One client is shared by `openBag`, the helpers and `leave`.
     */
    private final class_310 client = class_310.method_1551();
    /**
     * Set in `openBag`. Every helper reads the bag screen through this field.
     */
    private class_476 screen;

    @BeforeEach
    void openBag() {
        // Joining takes two ticks. After the open action, two more ticks are needed before the
        // container screen is current.
        GameHost.start();
        DiverCraftServerConnector.connect(client);
        GameHost.ticks(2);
        ValtetecClient.porterAction("open");
        GameHost.ticks(2);
        // `assertInstanceOf` fails the test if the open action did not lead to this screen type,
        // and returns the cast screen otherwise.
        screen = assertInstanceOf(class_476.class, client.field_1755);
    }

    @AfterEach
    void leave() {
        // Disconnecting after each test lets the next `openBag` connect from scratch.
        class_412.disconnect(client);
    }

    private PorterWebLayer web() {
        // The bag screen must implement this access interface, or the cast throws.
        return ((PorterInventoryViewAccess) screen).valtetec$porterWeb();
    }

    private class_1735 slot(int index) {
        // Slot indexes 0 to 53 are the bag. Player inventory slots come after them.
        return screen.method_17577().method_7611(index);
    }

    /** Ticks and frames until the page's layout for the last state is in (it places the slots on the next frame). */
    private PorterWebLayer.Geometry awaitLayout() throws InterruptedException {
        // 30,000,000,000 ns gives 30 seconds for the page to report its first layout.
        long deadline = System.nanoTime() + 30_000_000_000L;
        // Each round runs a tick, draws a frame and sleeps 20 ms, so the browser gets time to
        // answer.
        while (web().currentGeometry() == null) {
            assertTrue(System.nanoTime() < deadline, "no layout from porter.html");
            GameHost.tick();
            GameHost.frame();
            Thread.sleep(20);
        }
        // Without this extra frame, the slot coordinates could still be the old ones when a test
        // reads them.
        GameHost.frame();
        return web().currentGeometry();
    }

    private static void clickIn(Rect rect) {
        // For a rect at x 10 with width 20, the click lands at x 20.0. The y coordinate is centred
        // the same way.
        GameHost.click(rect.x() + rect.width() / 2.0, rect.y() + rect.height() / 2.0);
    }

    @Test
    void porterTitleOpensTheWebViewWhoseLayoutPlacesTheSlots() throws InterruptedException {
        PorterWebLayer.Geometry layout = awaitLayout();

        // Bag slot 0 (the knife), the first hotbar slot: where the page put their cells.
        for (int index : List.of(0, BAG + 27)) {
            // Index BAG + 27 is 81: the 54 bag slots come first, then 27 main inventory slots,
            // then the hotbar.
            assertEquals(layout.slot(index), new PorterInventoryLayout.SlotPosition(slot(index).field_7873,
                    slot(index).field_7872), "slot " + index);
        }
        // Nine columns over 54 slots make six bag rows, of which four are expected to show.
        assertEquals(List.of(9, 4), List.of(layout.columns(), layout.visibleRows()));
        // Clicking the knife's cell takes it.
        GameHost.click(slot(0).field_7873 + 8, slot(0).field_7872 + 8);
        // The knife's name must now be on the stack read from the handler, and its slot must be
        // empty.
        assertEquals("Cuchillo de Hestia", screen.method_17577().method_34255().method_7964().getString());
        assertTrue(slot(0).method_7677().method_7960());
    }

    @Test
    void categoryTabShowsOnlyItsItemsFirst() throws InterruptedException {
        // The categories array is indexed in the same order as the `Category` enum, so an ordinal
        // picks the matching tab.
        clickIn(awaitLayout().categories()[PorterBagView.Category.WEAPONS.ordinal()]);
        PorterWebLayer.Geometry weapons = awaitLayout();

        // The three weapons (slots 0 and 22, and the bow in 23 by its id alone) take the first cells; the potion in
        // slot 1 is parked.
        PorterInventoryLayout.SlotPosition first = weapons.slot(0);
        // Cells are 20 apart: slot 22 sits at first.x + 20 and slot 23 at first.x + 40, both on
        // the first row.
        assertEquals(new PorterInventoryLayout.SlotPosition(first.x() + 20, first.y()), weapons.slot(22));
        assertEquals(new PorterInventoryLayout.SlotPosition(first.x() + 40, first.y()), weapons.slot(23));
        // The potion's slot, which is not a weapon, is moved to the hidden x position.
        assertEquals(PorterInventoryLayout.HIDDEN.x(), slot(1).field_7873);
        assertEquals(first.x(), slot(0).field_7873);
    }

    @Test
    void badLayoutReportsAreRefusedAndTheLastGeometryKept() throws Exception {
        PorterWebLayer.Geometry before = awaitLayout();
        // `acceptLayout` is private, so it is reached through reflection and fed JSON text
        // directly.
        Method accept = PorterWebLayer.class.getDeclaredMethod("acceptLayout", String.class);
        accept.setAccessible(true);
        accept.invoke(web(), report(before, report -> { }).toString());
        PorterWebLayer.Geometry accepted = web().currentGeometry();
        // A taken report always makes a new Geometry object, so comparing identity shows whether a
        // report was accepted.
        assertNotSame(before, accepted, "the same report, well formed, is taken");

        // The faults are: a duplicated position entry, a cell size of 31, an x of 640, one
        // category rect removed, a null sort button, seven visible rows, and a sequence one below
        // the current one.
        List<Consumer<JsonObject>> faults = List.of(
                report -> report.getAsJsonArray("positions").add(report.getAsJsonArray("positions").get(0)),
                report -> report.getAsJsonArray("positions").get(0).getAsJsonArray().set(3, new JsonPrimitive(31)),
                report -> report.getAsJsonArray("positions").get(0).getAsJsonArray().set(1, new JsonPrimitive(640)),
                report -> report.getAsJsonArray("categories").remove(0),
                report -> report.add("sortButton", JsonNull.INSTANCE),
                report -> report.addProperty("visibleRows", 7),
                report -> report.addProperty("sequence", before.sequence() - 1));
        for (Consumer<JsonObject> fault : faults) {
            // Each fault is applied alone to a fresh report built from `before`.
            accept.invoke(web(), report(before, fault).toString());
            assertSame(accepted, web().currentGeometry());
        }
        GameHost.frame();
        // After a frame, slot 0 still sits where the accepted report put it, so no refused report
        // moved the slots.
        assertEquals(accepted.slot(0).x(), slot(0).field_7873);
    }

    /** The geometry written back as the page reports it, then changed by fault. */
    private JsonObject report(PorterWebLayer.Geometry geometry, Consumer<JsonObject> fault) {
        JsonObject report = new JsonObject();
        // The sequence is copied unchanged, so only the last fault makes the report older than the
        // current one.
        report.addProperty("sequence", geometry.sequence());
        report.addProperty("logicalWidth", screen.field_22789);
        report.addProperty("logicalHeight", screen.field_22790);
        report.addProperty("columns", geometry.columns());
        report.addProperty("visibleRows", geometry.visibleRows());
        JsonArray positions = new JsonArray();
        // The indexes cover 90 slots: the 54 bag slots plus 36 player slots. Slots with no
        // position are left out.
        for (int index = 0; index < 90; index++) {
            if (geometry.slot(index) != null) {
                JsonArray entry = new JsonArray();
                // Each entry has the form [index, x, y, size]. The size is 20, the same as the
                // cell spacing.
                List.of(index, geometry.slot(index).x(), geometry.slot(index).y(), 20).forEach(entry::add);
                positions.add(entry);
            }
        }
        report.add("positions", positions);
        report.add("categories", rects(geometry.categories()));
        report.add("sortOptions", rects(geometry.sortOptions()));
        report.add("sortButton", rect(geometry.sortButton()));
        report.add("bagArea", rect(geometry.bagArea()));
        report.add("scrollbar", rect(geometry.scrollbar()));
        report.addProperty("pageScrollable", geometry.pageScrollable());
        // The fault is applied last, so it changes an otherwise complete and well-formed report.
        fault.accept(report);
        return report;
    }

    private static JsonArray rects(Rect[] rects) {
        // Keeps the array's order. Null entries become JSON null through `rect`.
        JsonArray array = new JsonArray();
        for (Rect rect : rects) {
            array.add(rect(rect));
        }
        return array;
    }

    private static JsonElement rect(Rect rect) {
        // A null rect becomes JSON null, the same value the sortButton fault writes.
        if (rect == null) {
            return JsonNull.INSTANCE;
        }
        JsonArray array = new JsonArray();
        // Written in the order [x, y, width, height].
        List.of(rect.x(), rect.y(), rect.width(), rect.height()).forEach(array::add);
        return array;
    }
}
