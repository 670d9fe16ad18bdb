// Stand-in for Fabric API's screen events: AFTER_INIT plus per-screen after-render events (the host fires them); see README.md.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, width, height);
        }
    });

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    private ScreenEvents() {
    }

    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, ignored -> new Event<>(listeners ->
                (shown, graphics, mouseX, mouseY, tickDelta) -> {
                    for (AfterRender listener : listeners) {
                        listener.afterRender(shown, graphics, mouseX, mouseY, tickDelta);
                    }
                }));
    }

    /**
     * Drops the screen's own callbacks (after-render, allow-mouse-click). The game stand-in calls it
     * each time the screen is (re)initialised, before AFTER_INIT, as Fabric does, so the callbacks
     * that AFTER_INIT registers do not pile up.
     */
    public static void resetScreen(class_437 screen) {
        AFTER_RENDER.remove(screen);
        ScreenMouseEvents.reset(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 graphics, int mouseX, int mouseY, float tickDelta);
    }
}
