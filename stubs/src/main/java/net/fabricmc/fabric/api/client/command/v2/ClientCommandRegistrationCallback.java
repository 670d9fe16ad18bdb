// Stand-in for Fabric API's client command registration event (the host fires it with its dispatcher); see README.md.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, registryAccess);
        }
    });

    /** registryAccess stands in for the game's command registry access, which nothing here reads. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
