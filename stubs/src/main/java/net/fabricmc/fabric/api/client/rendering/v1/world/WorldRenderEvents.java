// Stand-in for Fabric API's world render events: BEFORE_ENTITIES (the host fires it each frame); see README.md.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<BeforeEntities> BEFORE_ENTITIES = new Event<>(listeners -> context -> {
        for (BeforeEntities listener : listeners) {
            listener.beforeEntities(context);
        }
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }
}
