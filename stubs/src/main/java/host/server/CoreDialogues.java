// Plain stand-in of the game server's ValtetecCore plug-in: its NPC dialogues, read from the "dialogues" section of valtetec-core.json.
package host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open dialogue at most. The data gives each NPC of the catalogue (by id) a base delay and
 * named steps; the first step starts the dialogue, and each choice names the step it leads to
 * (none: the end). Every step shown gets a new session id: the client ignores a repeated payload
 * for the session it is showing, and answers only the latest one.
 */
public final class CoreDialogues {
    /** How near an NPC (blocks) the player's use click must be to start its dialogue. */
    static final double REACH = 4.0;
    /** How far from the NPC (blocks) the player may walk before an open dialogue is dismissed. */
    static final double LEAVE = 8.0;
    static final int NPC_DIALOGUE = 14;
    private static final Logger LOGGER = LoggerFactory.getLogger("ValtetecCore");

    private final CoreState state;
    private final Consumer<byte[]> send;
    /** Every action the client sent, as "session action", oldest first. */
    public final List<String> received = new ArrayList<>();
    private double playerX;
    private double playerY;
    private double playerZ;
    private JsonObject npc;
    private JsonObject step;
    private String session;

    CoreDialogues(CoreState state, Consumer<byte[]> send) {
        this.state = state;
        this.send = send;
    }

    /** Where the player is, as the game's movement packets tell the server. */
    public void move(double x, double y, double z) {
        playerX = x;
        playerY = y;
        playerZ = z;
    }

    /** The player's use click: the nearest NPC with a dialogue within reach starts it, unless one is open. */
    public void use(double x, double y, double z) {
        move(x, y, z);
        if (session != null) {
            return;
        }
        JsonObject nearest = null;
        for (JsonElement element : state.data().getAsJsonArray("trackerCatalog")) {
            JsonObject entry = element.getAsJsonObject();
            if ("npc".equals(entry.get("kind").getAsString()) && dialogue(entry) != null
                    && distance(entry) <= REACH && (nearest == null || distance(entry) < distance(nearest))) {
                nearest = entry;
            }
        }
        if (nearest != null) {
            npc = nearest;
            show(dialogue(npc).getAsJsonObject("steps").entrySet().iterator().next().getKey());
        }
    }

    /** A server tick: an open dialogue whose player walked off is dismissed. */
    void tick() {
        if (session != null && distance(npc) > LEAVE) {
            JsonObject dismiss = new JsonObject();
            dismiss.addProperty("sessionId", session);
            dismiss.addProperty("dismiss", true);
            dismiss.addProperty("reason", "distance");
            LOGGER.info("Dialogue with {} dismissed: the player walked off", npc.get("name").getAsString());
            session = null;
            send.accept(ValtetecCore.json(NPC_DIALOGUE, dismiss.toString()));
        }
    }

    /** NPC_DIALOGUE_ACTION: a choice id leads to its step; any other action (__complete, __cancel) ends it. */
    void action(String sessionId, String action) {
        received.add(sessionId + " " + action);
        if (!sessionId.equals(session)) {
            LOGGER.info("Dialogue action {} for session {}, which is not open: ignored", action, sessionId);
            return;
        }
        String next = null;
        for (JsonElement element : choices(step)) {
            JsonObject choice = element.getAsJsonObject();
            if (action.equals(choice.get("id").getAsString()) && choice.has("next")) {
                next = choice.get("next").getAsString();
            }
        }
        LOGGER.info("Dialogue with {}: {}", npc.get("name").getAsString(), action);
        if (next == null) {
            session = null;
        } else {
            show(next);
        }
    }

    private void show(String stepId) {
        JsonObject data = dialogue(npc);
        step = data.getAsJsonObject("steps").getAsJsonObject(stepId);
        session = UUID.randomUUID().toString();
        JsonObject message = new JsonObject();
        message.addProperty("sessionId", session);
        message.add("speaker", npc.get("name"));
        message.add("baseDelayMs", data.get("baseDelayMs"));
        message.add("paragraphs", step.get("paragraphs"));
        JsonArray choices = new JsonArray();
        for (JsonElement element : choices(step)) {
            JsonObject choice = new JsonObject();
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                if (!field.getKey().equals("next")) {
                    choice.add(field.getKey(), field.getValue());
                }
            }
            choices.add(choice);
        }
        message.add("choices", choices);
        LOGGER.info("Dialogue with {}: step {}", npc.get("name").getAsString(), stepId);
        send.accept(ValtetecCore.json(NPC_DIALOGUE, message.toString()));
    }

    private JsonObject dialogue(JsonObject entry) {
        return state.data().getAsJsonObject("dialogues").getAsJsonObject(entry.get("id").getAsString());
    }

    private static JsonArray choices(JsonObject step) {
        return step.has("choices") ? step.getAsJsonArray("choices") : new JsonArray();
    }

    /** How far the player is from the catalogue entry; an entry in another world is out of reach. */
    private double distance(JsonObject entry) {
        if (!CoreWorld.inCurrentWorld(entry, state.data())) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = entry.get("x").getAsDouble() - playerX;
        double dy = entry.get("y").getAsDouble() - playerY;
        double dz = entry.get("z").getAsDouble() - playerZ;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
