// Stand-in for Fabric API's HUD element registry: the elements in drawing order, starting with the game's own (placeholders that draw nothing until the host supplies them); see README.md.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_2960;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        for (class_2960 id : List.of(VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR,
                VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR,
                VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL,
                VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.STATUS_EFFECTS,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.CHAT)) {
            ELEMENTS.put(id, (graphics, deltaTracker) -> { });
        }
    }

    private HudElementRegistry() {
    }

    public static void attachElementBefore(class_2960 beforeThis, class_2960 id, HudElement element) {
        List<Map.Entry<class_2960, HudElement>> entries = new ArrayList<>(ELEMENTS.entrySet());
        ELEMENTS.clear();
        for (Map.Entry<class_2960, HudElement> entry : entries) {
            if (entry.getKey().equals(beforeThis)) {
                ELEMENTS.put(id, element);
            }
            ELEMENTS.put(entry.getKey(), entry.getValue());
        }
    }

    /** The replacer receives the current element and returns the one that takes its place. */
    public static void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.put(id, replacer.apply(ELEMENTS.get(id)));
    }

    /** The elements in drawing order, for the host. */
    public static Map<class_2960, HudElement> elements() {
        return ELEMENTS;
    }
}
