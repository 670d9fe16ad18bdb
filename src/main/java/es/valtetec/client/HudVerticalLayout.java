package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Vertical positions of the custom action bar and of the two vanilla elements stacked above it.
 * From the bottom up: the bar, the locator bar, then the held item's name. Each keeps a small gap
 * to the next, so none of them overlap whatever the bar's scale.
 */
@Environment(EnvType.CLIENT)
public final class HudVerticalLayout {
    /** Space left under the bar, so its frame does not touch the screen edge. */
    private static final int BOTTOM_MARGIN = 2;
    /** Space between two stacked elements. */
    private static final int GAP = 2;
    /**
     * The locator's dots and their up/down arrows are drawn around its background's top: they
     * reach 6 pixels above it and 11 pixels below it, which is more than the 5 pixel background.
     */
    private static final int LOCATOR_REACH_ABOVE = 6;
    private static final int LOCATOR_REACH_BELOW = 11;

    private HudVerticalLayout() {
    }

    /**
     * All values are top edges in GUI pixels, except slotCenterY, which is the centre of the slot
     * row (where the items and the selected slot's corners are centred).
     */
    @Environment(EnvType.CLIENT)
    public record Layout(int hudY, int slotCenterY, int itemNameY, int locatorBackgroundY) {
    }

    /**
     * slotCenterOffset is the slot row's centre below the bar's top, and selectedSlotBoxSize the
     * side of the selected slot's corners, both already scaled to the bar's size.
     */
    public static Layout calculate(int screenHeight, int hudHeight, int slotCenterOffset,
            int selectedSlotBoxSize, int fontHeight) {
        // Rounds half up, so an odd box of 5 gives 3 and never falls a pixel short. A negative
        // size counts as 0.
        int halfBox = (Math.max(0, selectedSlotBoxSize) + 1) / 2;
        int bottom = screenHeight - BOTTOM_MARGIN;
        // The selected slot's corners may stick out of the frame on some scales; whichever reaches
        // lower decides how high the bar must sit, and whichever reaches higher is the bar's top.
        int lowestBelowTop = Math.max(hudHeight, slotCenterOffset + halfBox);
        // Example: a screen height of 240, a bar height of 22, a centre offset of 11 and a box of
        // 24 give halfBox 12. lowestBelowTop is max(22, 23) = 23, hudY is 238 - 23 = 215 and the
        // slot centre is 226. barTop is then 214, the locator 201, and the item name 184 with a
        // font height of 9.
        int hudY = bottom - lowestBelowTop;
        int slotCenterY = hudY + slotCenterOffset;
        int barTop = Math.min(hudY, slotCenterY - halfBox);

        int locatorBackgroundY = barTop - GAP - LOCATOR_REACH_BELOW;
        // A negative font height counts as 0.
        int itemNameY = locatorBackgroundY - LOCATOR_REACH_ABOVE - GAP - Math.max(0, fontHeight);
        return new Layout(hudY, slotCenterY, itemNameY, locatorBackgroundY);
    }
}
