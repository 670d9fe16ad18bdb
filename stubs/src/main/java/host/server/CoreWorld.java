// Plain stand-in of the game server's worlds: builds the client world (class_638) from valtetec-core.json, moves the player between worlds (/mundo) and marks targets with their world.
package host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file's "world" is the first world (its "name", spawn in "spawn"); "worlds" holds the others by
 * name, each with its own "spawn". A world is a floor of one block ("floorY", "radius", "block"),
 * then its "fills" (boxes of one block, "from" and "to" corners, later ones over earlier ones), loaded
 * "loadedRadius" blocks around the origin. Water and lava are fluids without collision; every other
 * block is solid. The world the player is in is kept in the state as "currentWorld".
 */
public final class CoreWorld {
    private static final Logger LOGGER = LoggerFactory.getLogger("CoreWorld");
    /** One block type per id, as the game's registry has. */
    private static final Map<String, class_2680> STATES = new HashMap<>();

    private CoreWorld() {
    }

    /** The name of the world the player is in. */
    public static String current(JsonObject data) {
        JsonElement current = data.get("currentWorld");
        return current != null && !current.isJsonNull() ? current.getAsString()
                : data.getAsJsonObject("world").get("name").getAsString();
    }

    /** A new client world object for the named world. */
    public static class_638 build(JsonObject data, String name) {
        JsonObject spec = spec(data, name);
        class_638 world = new class_638();
        world.loadedRadius = spec.get("loadedRadius").getAsInt();
        int y = spec.get("floorY").getAsInt();
        int radius = spec.get("radius").getAsInt();
        fill(world, state(spec.get("block").getAsString()), -radius, y, -radius, radius, y, radius);
        for (JsonElement element : spec.getAsJsonArray("fills")) {
            JsonObject box = element.getAsJsonObject();
            JsonArray from = box.getAsJsonArray("from");
            JsonArray to = box.getAsJsonArray("to");
            fill(world, state(box.get("block").getAsString()), from.get(0).getAsInt(), from.get(1).getAsInt(),
                    from.get(2).getAsInt(), to.get(0).getAsInt(), to.get(1).getAsInt(), to.get(2).getAsInt());
        }
        return world;
    }

    /** Where the player appears in the named world. */
    public static JsonObject spawn(JsonObject data, String name) {
        JsonObject spec = spec(data, name);
        return spec.has("spawn") ? spec.getAsJsonObject("spawn") : data.getAsJsonObject("spawn");
    }

    /**
     * A command the player typed that is not a client command. {@code mundo <name>} moves the
     * player to that world: the client gets a new world object on its next tick, as with the game's
     * respawn packet. Answers go to the player's chat.
     */
    public static void command(class_310 client, ValtetecCore server, String command) {
        JsonObject data = server.state().data();
        String[] words = command.trim().split("\\s+");
        class_746 player = client.field_1724;
        if (!words[0].equals("mundo") || words.length != 2) {
            tell(player, "Comando desconocido: /" + command.trim() + " (servidor: /mundo <nombre>)");
            return;
        }
        String name = words[1];
        if (spec(data, name) == null) {
            tell(player, "No existe el mundo " + name);
            return;
        }
        data.addProperty("currentWorld", name);
        LOGGER.info("Moving {} to world {}", player.name, name);
        client.execute(() -> {
            JsonObject spawn = spawn(data, name);
            client.field_1687 = build(data, name);
            player.x = spawn.get("x").getAsDouble();
            player.y = spawn.get("y").getAsDouble();
            player.z = spawn.get("z").getAsDouble();
            player.yaw = spawn.get("yaw").getAsFloat();
            tell(player, "Has viajado a " + name);
        });
    }

    /** Whether a quest or catalogue entry (source) is in the world the player is in: target's sameWorld. */
    static void mark(JsonObject target, JsonObject source, JsonObject data) {
        target.addProperty("sameWorld", inCurrentWorld(source, data));
    }

    /** A quest or catalogue entry is in its "world", or in the first world when it names none. */
    static boolean inCurrentWorld(JsonObject entry, JsonObject data) {
        String world = entry.has("world") ? entry.get("world").getAsString()
                : data.getAsJsonObject("world").get("name").getAsString();
        return world.equals(current(data));
    }

    /** The named world's part of the data, or null when there is none. */
    private static JsonObject spec(JsonObject data, String name) {
        JsonObject first = data.getAsJsonObject("world");
        return first.get("name").getAsString().equals(name) ? first : data.getAsJsonObject("worlds").getAsJsonObject(name);
    }

    private static void fill(class_638 world, class_2680 state, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    world.set(new class_2338(x, y, z), state);
                }
            }
        }
    }

    private static class_2680 state(String id) {
        return STATES.computeIfAbsent(id, key -> {
            class_2248 block = new class_2248();
            class_2960 blockId = class_2960.method_60654(key);
            class_7923.field_41175.ids.put(block, blockId);
            // Only water and lava lose collision in this stub. In the game, air, plants and many
            // other blocks have no collision as well.
            boolean fluid = blockId.method_12832().equals("water") || blockId.method_12832().equals("lava");
            return new class_2680(block, new class_3610(!fluid), new class_265(fluid));
        });
    }

    private static void tell(class_746 player, String message) {
        player.method_7353(class_2561.method_43470(message), false);
    }
}
