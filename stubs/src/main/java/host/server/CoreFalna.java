// Plain stand-in of the game server's ValtetecCore plug-in: the pending Falna status update, offered when the menu opens and applied on request.
package host.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The update waits in the state's "falnaPreview" ({operationToken, stats [{id,label,from,to}]}) until
 * it is applied; the menu page shows it and answers with its token. Results are {ok, message}.
 */
final class CoreFalna {
    static final int FALNA_PREVIEW_DATA = 11;
    static final int FALNA_UPDATE_RESULT = 13;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("ValtetecCore");

    private CoreFalna() {
    }

    /** MENU_OPENED: the pending update, if there is one. */
    static void menuOpened(CoreState state, String menu, List<byte[]> replies) {
        JsonObject preview = pending(state);
        LOGGER.info("Menu {} opened; falna update {}", menu, preview == null ? "none pending" : "offered");
        if (preview != null) {
            replies.add(ValtetecCore.json(FALNA_PREVIEW_DATA, GSON.toJson(preview)));
        }
    }

    /** APPLY_FALNA_UPDATE: with the pending token the stats take their new values; any other token is refused. */
    static void apply(CoreState state, String token, List<byte[]> replies) {
        JsonObject preview = pending(state);
        JsonObject result = new JsonObject();
        if (preview == null || !token.equals(preview.get("operationToken").getAsString())) {
            result.addProperty("ok", false);
            result.addProperty("message", "La actualización ya no es válida.");
        } else {
            JsonObject stats = state.data().getAsJsonObject("player").getAsJsonObject("stats");
            for (JsonElement stat : preview.getAsJsonArray("stats")) {
                stats.add(stat.getAsJsonObject().get("id").getAsString(), stat.getAsJsonObject().get("to"));
            }
            state.data().add("falnaPreview", null);
            result.addProperty("ok", true);
            result.addProperty("message", "Falna actualizada.");
        }
        LOGGER.info("Falna update {}: {}", token, result.get("ok").getAsBoolean() ? "applied" : "refused");
        replies.add(ValtetecCore.json(FALNA_UPDATE_RESULT, GSON.toJson(result)));
        replies.add(ValtetecCore.json(ValtetecCore.SYNC_DATA, state.syncJson()));
    }

    private static JsonObject pending(CoreState state) {
        JsonElement preview = state.data().get("falnaPreview");
        return preview.isJsonObject() ? preview.getAsJsonObject() : null;
    }
}
