/*
 * Keeps the client's HUD state as a single immutable Snapshot in a volatile static field, which is
 * swapped whole each time a server JSON sync is parsed. updateFromFullSync reads a full player
 * document, where quests are grouped by category and the mana cap may come from a nested stats
 * object. updateFromHudSync reads a compact payload with a flat activeQuests list. Both fill each
 * field from the previous snapshot or a default when a value is absent, null, blank or of the
 * wrong type. A parse failure is logged and keeps the old snapshot, while a success sets the sync
 * flag that reset clears.
 */
package es.valtetec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Estado cliente del HUD.
 */
@Environment(EnvType.CLIENT)
public final class ValtetecHudState {
    /**
     * Volatile so that other threads see each newly assigned Snapshot without locking, because
     * state changes only by replacing the whole record.
     */
    private static volatile Snapshot snapshot = Snapshot.empty();
    private static volatile boolean serverSyncReceived;

    private ValtetecHudState() {
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    public static void reset() {
        snapshot = Snapshot.empty();
        serverSyncReceived = false;
    }

    public static boolean hasServerSync() {
        return serverSyncReceived;
    }

    public static void updateFromFullSync(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            Snapshot previous = snapshot;
            // An explicit maxMana wins; otherwise the cap comes from stats.mana, so stats.mana
            // 87.9 gives 87.
            int maxMana = intValue(root, "maxMana", manaCapacity(root));
            // Floors the cap at 1, so a sent maxHealth of 0 or -3 becomes 1.
            int maxHealth = Math.max(1, intValue(root, "maxHealth", previous.maxHealth()));
            // Unlike the compact path, a missing mana means full mana rather than the previous
            // value, health floors at 0, and the quest list is rebuilt every time.
            snapshot = new Snapshot(
                stringValue(root, "name", previous.playerName()),
                intValue(root, "level", previous.level()),
                stringValue(root, "family", previous.family()),
                longValue(root, "valis", previous.valis()),
                longValue(root, "bankValis", previous.bankValis()),
                intValue(root, "mana", maxMana),
                maxMana,
                Math.max(0, intValue(root, "health", maxHealth)),
                maxHealth,
                activeQuestsFromFullSync(root)
            );
            // Set only after a successful parse, so a failed sync does not count as received.
            serverSyncReceived = true;
        } catch (RuntimeException exception) {
            // Catches malformed JSON and a root that is not an object; the current snapshot stays
            // as it was.
            ValtetecClient.LOGGER.warn("No se pudo actualizar el HUD desde la sincronización completa: {}", exception.getMessage());
        }
    }

    public static void updateFromHudSync(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            Snapshot previous = snapshot;
            // The compact payload may omit the cap, so the previous cap is kept and floored at 1.
            int maxMana = Math.max(1, intValue(root, "maxMana", previous.maxMana()));
            int maxHealth = Math.max(1, intValue(root, "maxHealth", previous.maxHealth()));
            // Mana is clamped into 0..maxMana, so 150 with a cap of 120 gives 120, and -5 gives 0.
            snapshot = new Snapshot(
                stringValue(root, "name", previous.playerName()),
                intValue(root, "level", previous.level()),
                stringValue(root, "family", previous.family()),
                longValue(root, "valis", previous.valis()),
                longValue(root, "bankValis", previous.bankValis()),
                Math.max(0, Math.min(maxMana, intValue(root, "mana", maxMana))),
                maxMana,
                Math.max(0, intValue(root, "health", maxHealth)),
                maxHealth,
                activeQuestsFromCompactSync(root)
            );
            serverSyncReceived = true;
        } catch (RuntimeException exception) {
            ValtetecClient.LOGGER.warn("No se pudo actualizar el HUD compacto: {}", exception.getMessage());
        }
    }

    private static List<Quest> activeQuestsFromFullSync(JsonObject root) {
        JsonObject quests = objectValue(root, "quests");
        if (quests == null) {
            return List.of();
        }
        // The empty default never matches, because quests with blank ids are skipped below.
        String trackedId = "";
        JsonObject tracked = objectValue(quests, "tracked");
        if (tracked != null) {
            trackedId = stringValue(tracked, "id", "");
        }

        // Misiones activas sin duplicados, conservando la primera categoría en la que aparecen
        Map<String, Quest> active = new LinkedHashMap<>();
        // This fixed order decides both which category wins for a duplicate id and the order
        // shown; other keys under quests are ignored.
        for (String category : List.of("story", "daily", "events", "dungeon")) {
            JsonArray list = arrayValue(quests, category);
            if (list == null) continue;
            for (JsonElement element : list) {
                if (!element.isJsonObject()) continue;
                JsonObject quest = element.getAsJsonObject();
                // The status match ignores case, so "Active" counts.
                if (!"active".equalsIgnoreCase(stringValue(quest, "status", ""))) continue;
                String id = stringValue(quest, "id", "");
                if (id.isBlank()) continue;
                // An id found in both story and daily keeps its story entry.
                active.putIfAbsent(id, questFromJson(quest, category, id.equals(trackedId)));
            }
        }
        return List.copyOf(active.values());
    }

    private static List<Quest> activeQuestsFromCompactSync(JsonObject root) {
        JsonArray list = arrayValue(root, "activeQuests");
        if (list == null) {
            // A missing array keeps the current quests, while an empty array clears them.
            return snapshot.activeQuests();
        }
        List<Quest> quests = new ArrayList<>();
        for (JsonElement element : list) {
            if (!element.isJsonObject()) continue;
            JsonObject quest = element.getAsJsonObject();
            // Entries are taken as sent, with no status filter or dedup, and the category defaults
            // to "story".
            quests.add(questFromJson(quest, stringValue(quest, "category", "story"), booleanValue(quest, "tracked", false)));
        }
        return List.copyOf(quests);
    }

    /**
     * The objective falls back to desc and then to a placeholder, and the percent is clamped to
     * 0..100, so 140 becomes 100.
     */
    private static Quest questFromJson(JsonObject quest, String category, boolean tracked) {
        return new Quest(
            stringValue(quest, "id", ""),
            stringValue(quest, "title", "Misión sin nombre"),
            stringValue(quest, "objective", stringValue(quest, "desc", "Objetivo en curso")),
            stringValue(quest, "progress", "En curso"),
            Math.max(0, Math.min(100, intValue(quest, "progressPercent", 0))),
            category,
            tracked
        );
    }

    /**
     * Uses 100 when stats or stats.mana is missing, then floors the value and keeps it at least 1,
     * so 0.4 gives 1.
     */
    private static int manaCapacity(JsonObject root) {
        JsonObject stats = objectValue(root, "stats");
        double mana = stats == null ? 100.0 : doubleValue(stats, "mana", 100.0);
        return Math.max(1, (int) Math.floor(mana));
    }

    private static JsonObject objectValue(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray arrayValue(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * A blank text counts as absent, so a name of only spaces keeps the previous name; values that
     * Gson cannot read as a string fall back too.
     */
    private static String stringValue(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        try {
            String text = value.getAsString();
            return text == null || text.isBlank() ? fallback : text;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A numeric string such as "12" still parses, while non-numeric text falls back.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        try {
            return value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        try {
            return value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double doubleValue(JsonObject object, String key, double fallback) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        try {
            return value.getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A primitive other than a boolean is parsed as text, so "1" yields false rather than the
     * fallback.
     */
    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        try {
            return value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Immutable record that readers hold while a sync swaps in a new one; the parsers here always
     * build activeQuests with List.of or List.copyOf.
     */
    @Environment(EnvType.CLIENT)
    public record Snapshot(
        String playerName,
        int level,
        String family,
        long valis,
        long bankValis,
        int mana,
        int maxMana,
        int health,
        int maxHealth,
        List<Quest> activeQuests
    ) {
        /**
         * Defaults shown before the first sync and after reset; they also feed the fallbacks of
         * the first sync.
         */
        private static Snapshot empty() {
            return new Snapshot("Aventurero", 1, "Sin Familia", 0L, 0L, 100, 100, 100, 100, List.of());
        }
    }

    /**
     * In a full sync, tracked is true only when the id equals quests.tracked.id; in a compact
     * sync, it comes from the entry's own flag.
     */
    @Environment(EnvType.CLIENT)
    public record Quest(
        String id,
        String title,
        String objective,
        String progress,
        int progressPercent,
        String category,
        boolean tracked
    ) {
    }
}
