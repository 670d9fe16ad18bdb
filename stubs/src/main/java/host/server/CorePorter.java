// Plain stand-in of the game server's ValtetecCore plug-in: the porter's actions, and its bag opened as a chest container.
package host.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_476;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9331;
import net.minecraft.class_9334;

/**
 * The actions are those of the data's "porter" section (what the menu shows); the bag is its
 * "porterBag" section: rows of the container, family or external porter, custody pending, and
 * the items by slot. The bag's stacks are built on first use and live as long as the connection:
 * the open container's chest slots are places in that list, so what the player moves stays. The
 * game's server would send an open-screen packet; here the screen opens on the client's next tick.
 */
final class CorePorter {
    static final int PORTER_ACTION_RESULT = 17;
    /** One item type per id, shared by every connection so equal stacks stay equal. */
    private static final Map<String, class_1792> ITEMS = new HashMap<>();

    private List<class_1799> bag;

    /** PORTER_ACTION → PORTER_ACTION_RESULT {ok, action, message}; open and sort (the "porter" section's actions) act on the next tick. */
    byte[] action(CoreState state, String action) {
        class_310 client = class_310.method_1551();
        String message = "Acción desconocida";
        if (action.equals("open")) {
            client.execute(() -> open(state));
            message = "Abriendo la mochila";
        } else if (action.equals("sort")) {
            client.execute(() -> sort(state));
            message = "Mochila ordenada";
        }
        JsonObject result = new JsonObject();
        result.addProperty("ok", !message.equals("Acción desconocida"));
        result.addProperty("action", action);
        result.addProperty("message", message);
        return ValtetecCore.json(PORTER_ACTION_RESULT, result.toString());
    }

    /** A chest of the bag's rows titled [DMP|F|capacity|custody] (E for an external porter), then the player's slots. */
    private void open(CoreState state) {
        class_310 client = class_310.method_1551();
        JsonObject spec = state.section("porterBag");
        String title = "[DMP|" + (spec.get("family").getAsBoolean() ? "F" : "E") + "|"
                + state.section("porter").get("capacity").getAsInt() + "|"
                + (spec.get("custody").getAsBoolean() ? "1" : "0") + "]";
        class_1661 inventory = client.field_1724.method_31548();
        class_1707 menu = new class_1707(spec.get("rows").getAsInt(), inventory, bag(state));
        client.method_1507(new class_476(menu, inventory, class_2561.method_43470(title)));
    }

    /** The stacks within the capacity, by name, first; empty places last. */
    private void sort(CoreState state) {
        List<class_1799> stacks = bag(state);
        int capacity = Math.min(stacks.size(), state.section("porter").get("capacity").getAsInt());
        List<class_1799> items = new ArrayList<>(stacks.subList(0, capacity));
        items.sort(Comparator.comparing((class_1799 stack) -> stack.method_7960())
                .thenComparing(stack -> stack.method_7960() ? "" : stack.method_7964().getString()));
        for (int index = 0; index < capacity; index++) {
            stacks.set(index, items.get(index));
        }
    }

    private List<class_1799> bag(CoreState state) {
        if (bag == null) {
            JsonObject spec = state.section("porterBag");
            bag = new ArrayList<>();
            for (int index = 0; index < spec.get("rows").getAsInt() * 9; index++) {
                bag.add(class_1799.field_8037);
            }
            for (JsonElement element : spec.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                bag.set(item.get("slot").getAsInt(), stack(item));
            }
        }
        return bag;
    }

    /** A stack of the item with its name as custom name and its lore lines (the last one gives rarity and kind). */
    private static class_1799 stack(JsonObject item) {
        boolean block = item.has("block") && item.get("block").getAsBoolean();
        class_1792 type = ITEMS.computeIfAbsent(item.get("id").getAsString(), id -> {
            class_1792 created = block ? new class_1747() : new class_1792();
            class_7923.field_41178.ids.put(created, class_2960.method_60654(id));
            return created;
        });
        Map<class_9331<?>, Object> components = new HashMap<>();
        components.put(class_9334.field_49631, class_2561.method_43470(item.get("name").getAsString()));
        if (item.has("lore")) {
            List<class_2561> lore = new ArrayList<>();
            item.getAsJsonArray("lore").forEach(line -> lore.add(class_2561.method_43470(line.getAsString())));
            components.put(class_9334.field_49632, new class_9290(lore));
        }
        int count = item.has("count") ? item.get("count").getAsInt() : 1;
        return new class_1799(type, count, class_1814.field_8906, components);
    }
}
