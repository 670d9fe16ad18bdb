// Plain stand-in of the game server's ValtetecCore plug-in: its player and quest state, read from valtetec-core.json.
package host.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The state lives in one JSON object, as the file has it; the sync messages are built from it and
 * the client's requests change it. Gson's compact output, without HTML escaping, is what the
 * client's string scanning expects.
 */
public final class CoreState {
    static final String RESOURCE = "valtetec-core.json";
    static final List<String> CATEGORIES = List.of("story", "daily", "events", "dungeon");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject data;

    CoreState(JsonObject data) {
        this.data = data;
    }

    /** A fresh copy of the file's state, one per connection. */
    static CoreState load() {
        try (InputStream in = CoreState.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            return new CoreState(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The live state: what the server sends next is built from it, so changing it changes the syncs. */
    public JsonObject data() {
        return data;
    }

    String serverVersion() {
        return data.get("serverVersion").getAsString();
    }

    JsonObject section(String name) {
        return data.getAsJsonObject(name);
    }

    /** SYNC_DATA: the player's numbers, the quests (with the tracked one), navigation, catalogue, porter. */
    String syncJson() {
        JsonObject sync = playerNumbers();
        sync.add("stats", player().get("stats").deepCopy());
        JsonObject quests = new JsonObject();
        JsonObject tracked = quest(stringOrNull("trackedQuest"));
        if (tracked != null) {
            JsonObject target = new JsonObject();
            for (String key : List.of("id", "title", "targetX", "targetY", "targetZ", "targetName")) {
                target.add(key, tracked.get(key));
            }
            CoreWorld.mark(target, tracked, data);
            quests.add("tracked", target);
        }
        for (String category : CATEGORIES) {
            quests.add(category, questList(category).deepCopy());
        }
        sync.add("quests", quests);
        JsonObject place = catalogEntry(stringOrNull("navigationTarget"));
        if (place != null) {
            JsonObject navigation = new JsonObject();
            navigation.add("id", place.get("id"));
            navigation.add("title", place.get("name"));
            navigation.add("targetX", place.get("x"));
            navigation.add("targetY", place.get("y"));
            navigation.add("targetZ", place.get("z"));
            navigation.add("targetName", place.get("name"));
            CoreWorld.mark(navigation, place, data);
            sync.add("navigation", navigation);
        }
        JsonArray catalog = data.getAsJsonArray("trackerCatalog").deepCopy();
        catalog.forEach(entry -> CoreWorld.mark(entry.getAsJsonObject(), entry.getAsJsonObject(), data));
        sync.add("trackerCatalog", catalog);
        sync.add("porter", data.get("porter").deepCopy());
        return GSON.toJson(sync);
    }

    /** HUD_SYNC_DATA: the same numbers and the active quests in category order. */
    String hudSyncJson() {
        JsonObject hud = playerNumbers();
        JsonArray active = new JsonArray();
        String trackedId = stringOrNull("trackedQuest");
        for (String category : CATEGORIES) {
            for (JsonElement element : questList(category)) {
                JsonObject quest = element.getAsJsonObject();
                if (!"active".equals(quest.get("status").getAsString())) {
                    continue;
                }
                JsonObject entry = new JsonObject();
                for (String key : List.of("id", "title", "objective", "progress", "progressPercent")) {
                    entry.add(key, quest.get(key));
                }
                entry.addProperty("category", category);
                entry.addProperty("tracked", quest.get("id").getAsString().equals(trackedId));
                active.add(entry);
            }
        }
        hud.add("activeQuests", active);
        return GSON.toJson(hud);
    }

    /** Tracks an active quest, or stops tracking it when it is the tracked one; a quest target replaces a place. */
    boolean toggleTracking(String questId) {
        if (questId.equals(stringOrNull("trackedQuest"))) {
            data.add("trackedQuest", null);
            return true;
        }
        JsonObject quest = quest(questId);
        if (quest == null || !"active".equals(quest.get("status").getAsString())) {
            return false;
        }
        data.addProperty("trackedQuest", questId);
        data.add("navigationTarget", null);
        return true;
    }

    /** An available quest becomes active. */
    boolean acceptQuest(String questId) {
        JsonObject quest = quest(questId);
        if (quest == null || !"available".equals(quest.get("status").getAsString())) {
            return false;
        }
        quest.addProperty("status", "active");
        return true;
    }

    /** Navigates to a catalogue entry (NPC or place), or stops when it is the current one. */
    boolean toggleNavigation(String id) {
        if (id.equals(stringOrNull("navigationTarget"))) {
            data.add("navigationTarget", null);
            return true;
        }
        if (catalogEntry(id) == null) {
            return false;
        }
        data.addProperty("navigationTarget", id);
        return true;
    }

    private JsonObject playerNumbers() {
        JsonObject numbers = new JsonObject();
        JsonObject player = player();
        for (String key : List.of("name", "level", "family", "valis", "bankValis", "health", "maxHealth",
                "mana", "maxMana")) {
            numbers.add(key, player.get(key));
        }
        return numbers;
    }

    private JsonObject player() {
        return data.getAsJsonObject("player");
    }

    private JsonArray questList(String category) {
        return data.getAsJsonObject("quests").getAsJsonArray(category);
    }

    private JsonObject quest(String id) {
        if (id == null) {
            return null;
        }
        for (String category : CATEGORIES) {
            for (JsonElement element : questList(category)) {
                if (id.equals(element.getAsJsonObject().get("id").getAsString())) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject catalogEntry(String id) {
        for (JsonElement element : data.getAsJsonArray("trackerCatalog")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String stringOrNull(String key) {
        JsonElement value = data.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
