package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HudVerticalLayoutTest {
    /** Locator dots and arrows reach this far above and below the background's top. */
    private static final int LOCATOR_ABOVE = 6;
    private static final int LOCATOR_BELOW = 11;

    @Test
    void barSitsAtTheBottomWithLocatorAndItemNameAboveWithoutOverlap() {
        // The wide-screen scale from ValtetecHudRenderer, then a small one whose selected box
        // sticks out of the frame.
        check(480, 60, 46, 24, 9);
        // Here the box reaches 18 + 10 / 2 = 23 below hudY, 3 past the 20-high frame, so the bar's
        // bottom edge comes from the box.
        check(240, 20, 18, 10, 9);
    }

    private static void check(int screenHeight, int hudHeight, int slotOffset, int box, int font) {
        HudVerticalLayout.Layout layout = HudVerticalLayout.calculate(screenHeight, hudHeight, slotOffset, box, font);
        int barTop = Math.min(layout.hudY(), layout.slotCenterY() - box / 2);
        // The bar's extent includes the selected box. (box + 1) / 2 rounds up, so an odd box is
        // not cut short by one pixel.
        int barBottom = Math.max(layout.hudY() + hudHeight, layout.slotCenterY() + (box + 1) / 2);
        // The bar may end up to 4 pixels above the screen's bottom edge, but never below it.
        assertTrue(barBottom <= screenHeight && barBottom >= screenHeight - 4, "bar at the bottom");
        assertTrue(layout.slotCenterY() == layout.hudY() + slotOffset, "slot row inside the bar");
        assertTrue(layout.locatorBackgroundY() + LOCATOR_BELOW <= barTop, "locator above the bar");
        assertTrue(layout.itemNameY() + font <= layout.locatorBackgroundY() - LOCATOR_ABOVE, "name above the locator");
    }
}
