// Stand-in for the game's connect screen (class_412): joins the in-process server stand-in (host.server.ValtetecCore) when the address names this machine; see README.md.
package net.minecraft;

import com.google.gson.JsonObject;

import host.server.CoreWorld;
import host.server.ValtetecCore;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An attempt completes on the next tick (through class_310.execute), as the game's connection
 * thread would report back: it fails for any address that is not this machine (there is no
 * network here), else it starts the server, sets up world, player, interaction manager and network
 * handler, closes the open screen and fires JOIN.
 */
public class class_412 {
    private static final Logger LOGGER = LoggerFactory.getLogger("class_412");

    /** Address the attempt was started with, as the player would type it ("host" or "host:port"). */
    public final String address;
    /** Set by the caller to drop the attempt. */
    public boolean cancelled;
    /** Why the attempt failed, or null while it has not. */
    public String failure;

    private class_412(String address) {
        this.address = address;
    }

    /** Starts connecting the client to the address; the outcome comes on the next tick. */
    public static class_412 method_36877(class_310 client, String address) {
        class_412 attempt = new class_412(address);
        LOGGER.info("Connecting to {}", address);
        client.execute(() -> attempt.complete(client));
        return attempt;
    }

    /** Leaves the server: fires DISCONNECT, drops world, player and handler, and opens the title screen. */
    public static void disconnect(class_310 client) {
        class_634 handler = client.method_1562();
        if (handler == null) {
            return;
        }
        LOGGER.info("Disconnecting");
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        client.setNetworkHandler(null);
        client.field_1724 = null;
        client.field_1687 = null;
        client.field_1761 = null;
        client.method_1507(null);
    }

    private void complete(class_310 client) {
        if (cancelled || client.method_1562() != null) {
            return;
        }
        String host = address.trim().toLowerCase(Locale.ROOT).split(":")[0];
        if (!host.equals("localhost") && !host.startsWith("127.")) {
            failure = "unknown host " + host + " (no network here; use localhost)";
            LOGGER.warn("Could not connect to {}: {}", address, failure);
            return;
        }
        ValtetecCore server = ValtetecCore.start();
        JsonObject data = server.state().data();
        class_634 handler = new class_634(client, server);
        String worldName = CoreWorld.current(data);
        client.field_1687 = CoreWorld.build(data, worldName);
        client.field_1724 = player(CoreWorld.spawn(data, worldName), data.getAsJsonObject("player"));
        client.field_1761 = new class_636();
        client.setNetworkHandler(handler);
        client.method_1507(null);
        LOGGER.info("Joined {} as {}", address, client.field_1724.name);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() {
        }, client);
    }

    private static class_746 player(JsonObject spawn, JsonObject data) {
        class_746 player = new class_746();
        player.name = data.get("name").getAsString();
        player.x = spawn.get("x").getAsDouble();
        player.y = spawn.get("y").getAsDouble();
        player.z = spawn.get("z").getAsDouble();
        player.yaw = spawn.get("yaw").getAsFloat();
        return player;
    }
}
