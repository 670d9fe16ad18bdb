// Stand-in for Fabric API's per-screen mouse events: allowMouseClick (every callback must allow); see README.md.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11909;
import net.minecraft.class_437;

/**
 * Only allowMouseClick is here; Fabric's class also has before and after events for clicks,
 * releases and scrolls.
 */
public final class ScreenMouseEvents {
    private static final Map<class_437, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, ignored -> new Event<>(listeners -> (shown, click) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(shown, click)) {
                    return false;
                }
            }
            return true;
        }));
    }

    static void reset(class_437 screen) {
        ALLOW_MOUSE_CLICK.remove(screen);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, class_11909 click);
    }
}
