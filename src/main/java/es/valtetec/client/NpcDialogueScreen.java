/*
 * Client-side NPC dialogue panel that turns server JSON payloads into a validated Dialogue and
 * shows it in a bottom-right panel. The panel advances paragraph by paragraph on a timer or on
 * left clicks, then either offers choice buttons or reports completion. A single static instance
 * in `active` holds the dialogue state and is reused when a new session arrives. The same
 * renderPanel code draws the panel in three places: from a HUD element, over chat and container
 * screens through screen events, or as this class's own screen while choices are pending. Answers
 * go back through ValtetecClient.respondToNpcDialogue as a choice id, "__complete" or "__cancel".
 * tickCurrent must run regularly, because it fires timed advances, ends the opening and cross-fade
 * phases and removes the instance once its closing animation is over.
 */
package es.valtetec.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_5481;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

/**
 * Screen subclass that holds the state of the current dialogue. It becomes the client's open
 * screen only while choices wait for an answer, and otherwise is drawn from the HUD or over other
 * screens.
 */
@Environment(EnvType.CLIENT)
final class NpcDialogueScreen extends class_437 {
    /**
     * The id is sent back to the server when the button is chosen, and the label is the button
     * text; parse limits ids to lowercase letters, digits, '_' and '-'.
     */
    @Environment(EnvType.CLIENT)
    record Choice(String id, String label) {}

    /**
     * A screen-space rectangle recorded during rendering; index is the choice position, or -1 for
     * the panel itself.
     */
    @Environment(EnvType.CLIENT)
    private record HitBox(int x, int y, int width, int height, int index) {
        /**
         * Edges are half-open, so the pixel at x + width or y + height is outside.
         */
        boolean contains(double mouseX, double mouseY) {
            return NpcDialogueScreen.contains(x, y, width, height, mouseX, mouseY);
        }
    }

    /**
     * Rectangles from the most recent render; click handlers test against what was last drawn, not
     * against a fresh layout.
     */
    @Environment(EnvType.CLIENT)
    private record Layout(HitBox panel, List<HitBox> choiceButtons) {}

    /** Rectángulo animado del panel, anclado a su esquina inferior derecha. */
    @Environment(EnvType.CLIENT)
    record AnimatedPanel(int x, int y, int width, int height) {
        /**
         * Exclusive right and bottom edges, used as the bounds of the drawn content area.
         */
        int right() { return x + width; }
        int bottom() { return y + height; }
    }

    /**
     * paragraphs may be empty when choices exist, and the reverse; parse keeps
     * baseDelayMilliseconds within 250..30000 and the speed setting scales it.
     */
    @Environment(EnvType.CLIENT)
    record Dialogue(String sessionId, String speaker, List<String> paragraphs,
                    long baseDelayMilliseconds, List<Choice> choices) {}

    /**
     * OPENING grows the panel over ANIMATION_MILLISECONDS, OPEN shows it at full size, and CLOSING
     * shrinks it until tickDialogue drops the instance.
     */
    @Environment(EnvType.CLIENT)
    private enum Phase {
        OPENING,
        OPEN,
        CLOSING
    }

    /**
     * Identifier under which renderHud is attached to the HUD, in front of the chat layer.
     */
    private static final class_2960 HUD_ID = class_2960.method_60655("valtetec_client", "npc_dialogue");
    private static final class_2960 MOUSE_LEFT_CLICK_TEXTURE = class_2960.method_60655("valtetec_client",
        "textures/gui/dialogue/mouse_left_click.png");
    /**
     * Length of both the grow and the shrink animation; a closing panel is removed from the screen
     * and from `active` once this much time has passed.
     */
    private static final long ANIMATION_MILLISECONDS = 420L;
    /**
     * Length of the cross-fade between paragraphs; clicks and timed advances are ignored during
     * it, and the next deadline starts only after it ends.
     */
    private static final long CONTENT_TRANSITION_MILLISECONDS = 220L;
    /**
     * Length of the fade-in of the choice buttons, which is spread over them in stages.
     */
    private static final long CHOICE_TRANSITION_MILLISECONDS = 240L;
    /** Recuerda brevemente el último texto omitido para usarlo como contexto de la siguiente decisión. */
    private static final long SKIPPED_DECISION_CONTEXT_MILLISECONDS = 10_000L;
    /** Tiempo que permanece visible el aviso de cierre por distancia. */
    private static final long DISTANCE_NOTICE_MILLISECONDS = 4_500L;
    /**
     * Prompt shown with choices when no paragraph or carried text can describe the decision.
     */
    private static final String GENERIC_CHOICE_PROMPT = "Elige una respuesta.";
    /**
     * Speaker lines for a distance dismissal; nextDistanceDismissMessage picks among them and
     * never repeats the previous one.
     */
    private static final List<String> DISTANCE_DISMISS_MESSAGES = List.of(
        "¡Oye, estaba hablando contigo!",
        "¡Eh, todavía no había terminado de hablar contigo!",
        "¡Espera, aún estábamos hablando!",
        "¡No te vayas, nuestra conversación no había terminado!",
        "¡Vuelve, todavía tenía algo que decirte!");
    /**
     * The preferred minimum width gives way when panelWidthLimit returns less than 128.
     */
    private static final int MAX_PANEL_WIDTH = 320;
    private static final int MIN_PANEL_WIDTH = 128;
    /**
     * Width assumed for a centred hotbar when panelWidthLimit computes how much room remains on
     * the right.
     */
    private static final int CUSTOM_HOTBAR_MAX_WIDTH = 220;
    /** Separación mínima entre la barra de accesos y el panel. */
    private static final int HOTBAR_CLEARANCE = 8;
    /**
     * Gap between the panel and the right and bottom screen edges.
     */
    private static final int MARGIN = 12;
    /**
     * Inner padding; renderPanel drops it to 4 when the width limit is under 96.
     */
    private static final int PADDING = 9;
    /**
     * Each button is followed by a 4 px gap, which gives the 23 px per choice used in the height
     * calculation.
     */
    private static final int CHOICE_BUTTON_HEIGHT = 19;
    /**
     * The icon is drawn at 12x16 from a 48x64 texture.
     */
    private static final int MOUSE_ICON_WIDTH = 12;
    private static final int MOUSE_ICON_HEIGHT = 16;
    private static final int MOUSE_TEXTURE_WIDTH = 48;
    private static final int MOUSE_TEXTURE_HEIGHT = 64;
    /**
     * Size of the panel at expansion 0, before it grows or after it has shrunk.
     */
    private static final int COLLAPSED_PANEL_SIZE = 12;
    /**
     * Vertical pixel distance over which paragraphs slide during a cross-fade.
     */
    private static final int CONTENT_SLIDE_DISTANCE = 5;

    /**
     * ARGB colours; withOpacity scales their alpha byte for fades.
     */
    private static final int PANEL_BACKGROUND = 0xF2000000;
    private static final int PANEL_BORDER = 0xFF303030;
    private static final int GOLD = 0xFFE4B952;
    private static final int GOLD_TRACK = 0xFF4A3D21;
    private static final int TEXT = 0xFFF4F1EA;
    private static final int MUTED = 0xFF9A9A9A;
    private static final int BUTTON = 0xFF171717;
    private static final int BUTTON_HOVER = 0xFF292929;

    /**
     * The only live dialogue, or null. show sets it, and clear or the end of the closing animation
     * resets it.
     */
    private static NpcDialogueScreen active;
    /** Último aviso de distancia mostrado; evita repetir el mismo mensaje en dos cierres consecutivos. */
    private static int lastDistanceDismissMessageIndex = -1;

    /**
     * Replaced by begin for each new session and by showDistanceNotice with a single-message
     * dialogue.
     */
    private Dialogue dialogue;
    /**
     * Index into dialogue.paragraphs; it drives the "n / total" status and the choice of the next
     * paragraph.
     */
    private int paragraphIndex;
    /**
     * Text currently drawn, which can be a paragraph, a carried or generic prompt, or a distance
     * message. It starts as "" so the isBlank checks never see null.
     */
    private String visibleParagraph = "";
    /**
     * True while the choice buttons are shown; this also keeps the screen open through
     * openChoiceScreenIfNeeded.
     */
    private boolean choicesVisible;
    /**
     * Set once a response has been sent or the panel has to wind down; it blocks further advancing
     * and choosing.
     */
    private boolean actionSent;
    /** Evita enviar la cancelación más de una vez. */
    private boolean cancelSent;
    /**
     * Set only by choose, so that a later Escape cannot send a cancellation after a real answer.
     */
    private boolean choiceCommitted;
    /** Indica que se está mostrando el aviso de cierre por distancia. */
    private boolean distanceNotice;
    private Phase phase = Phase.OPENING;
    /**
     * Start time of the current phase; animationVisibility measures the open and close progress
     * from it.
     */
    private long phaseStartedAt;
    /**
     * Time at which the paragraph advances on its own; Long.MAX_VALUE means no timed advance.
     */
    private long paragraphDeadline;
    /**
     * The previous paragraph, non-null only while a cross-fade runs; tickDialogue clears it once
     * the transition time has passed.
     */
    private String transitionFromParagraph;
    /**
     * Start of the paragraph cross-fade; 0 when none has run.
     */
    private long contentTransitionStartedAt;
    /**
     * Start of the choice-button fade-in; 0 while no choices are shown.
     */
    private long choiceTransitionStartedAt;
    /**
     * Loaded when the instance is created and reloaded on each new session, so changed preferences
     * apply to the next dialogue.
     */
    private NpcDialoguePreferences.Settings settings;
    /**
     * Null from begin until the next render, and click handlers ignore clicks while it is null.
     */
    private Layout lastLayout;
    /** Rectángulo del panel fijado al empezar el cierre. */
    private AnimatedPanel closingTarget;

    /**
     * Settings are loaded before begin, because begin reads the advance mode from them; they come
     * from the path held in client.field_1697.
     */
    private NpcDialogueScreen(Dialogue dialogue) {
        super(class_2561.method_43470("Diálogo de " + dialogue.speaker()));
        this.dialogue = dialogue;
        this.settings = NpcDialoguePreferences.loadSettings(class_310.method_1551().field_1697.toPath());
        this.begin(dialogue, false);
    }

    /**
     * Attaches the HUD renderer once, and hooks every chat or container screen after it
     * initialises so the panel is drawn over it and can take clicks.
     */
    static void register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, HUD_ID,
            NpcDialogueScreen::renderHud);
        // En el chat y en las pantallas de contenedor el panel se dibuja encima de ellas, y un
        // clic izquierdo sobre el panel que avance el diálogo no llega a la pantalla.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Other screens get no hooks; there, the panel appears only when the dialogue screen
            // itself is open.
            if (!isUnlockedNotificationScreen(screen)) return;

            // A listener that returns false blocks the click, so the negation consumes only the
            // clicks that advanced the dialogue.
            ScreenMouseEvents.allowMouseClick(screen)
                .register((ignored, click) -> !handleUnlockedScreenClick(click));
            // Drawn after the screen renders, so the panel appears over the chat or container.
            ScreenEvents.afterRender(screen)
                .register((ignored, graphics, mouseX, mouseY, tickDelta) ->
                    renderOverUnlockedScreen(screen, graphics, mouseX, mouseY));
        });
    }

    /**
     * Entry point for server payloads, where a true "dismiss" closes a session and anything else
     * is parsed and shown; malformed JSON or failed checks throw to the caller.
     */
    static void handlePayload(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        String sessionId = requiredString(root, "sessionId", 64);
        // The result is discarded and the call only rejects ids that are not UUIDs, by throwing
        // IllegalArgumentException.
        UUID.fromString(sessionId);
        if (root.has("dismiss") && root.get("dismiss").getAsBoolean()) {
            // The reason is optional and becomes "" when absent, which dismiss treats as a plain
            // close.
            String reason = root.has("reason") ? requiredString(root, "reason", 64) : "";
            dismiss(sessionId, reason);
            return;
        }
        show(parse(root));
    }

    /**
     * Same as the payload path for an already-known dialogue JSON, without dismiss handling.
     */
    static void show(String json) {
        show(parse(json));
    }

    /**
     * A repeat of the active session is ignored. Otherwise the existing instance is reused with
     * its visible text preserved, or a new one is created. Afterwards skip mode may finish the
     * dialogue at once, and the choice screen opens if choices are pending.
     */
    private static void show(Dialogue parsed) {
        class_310 client = class_310.method_1551();
        if (active != null && active.dialogue.sessionId().equals(parsed.sessionId())) return;
        if (active == null) {
            active = new NpcDialogueScreen(parsed);
        } else {
            // Must come before begin, which reads the advance mode from settings.
            active.settings = NpcDialoguePreferences.loadSettings(client.field_1697.toPath());
            active.begin(parsed, true);
        }
        // In skip mode a dialogue without choices is answered "__complete" here without waiting
        // for input.
        active.completeSkippedNarrative();
        active.openChoiceScreenIfNeeded(client);
    }

    /**
     * Called each tick by the client; it does nothing when no dialogue is active.
     */
    static void tickCurrent(class_310 client) {
        if (active != null) active.tickDialogue(client);
    }

    /**
     * Avanza el diálogo con el clic izquierdo físico cuando no hay ninguna pantalla abierta.
     * Las opciones no se eligen desde este camino.
     */
    static void handlePhysicalLeftClick(class_310 client) {
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // call.
        NpcDialogueScreen current = active;
        // Only when no screen is open; over chat and container screens clicks arrive through
        // handleUnlockedScreenClick instead.
        if (current != null && client.field_1755 == null) {
            current.advanceFromClick();
        }
    }

    /**
     * Drops the dialogue at once, with no closing animation and no response; the open screen is
     * closed only if it is this dialogue, so other screens stay untouched.
     */
    static void clear() {
        class_310 client = class_310.method_1551();
        NpcDialogueScreen previous = active;
        active = null;
        skippedDecisionContext = null;
        if (previous != null && client.field_1755 == previous) client.method_1507(null);
    }

    /** Cierra la sesión indicada; si el motivo es la distancia y no se ha respondido, muestra antes un aviso. */
    private static void dismiss(String sessionId, String reason) {
        // Requests for any other session id are ignored.
        NpcDialogueScreen current = active;
        if (current == null || !current.dialogue.sessionId().equals(sessionId)) return;

        // A player who already answered gets no notice; the panel just closes.
        if (isDistanceDismissalReason(reason) && !current.actionSent) {
            current.showDistanceNotice();
        } else {
            clear();
        }
    }

    /** Identifica el único motivo que corresponde al alejamiento del jugador. */
    static boolean isDistanceDismissalReason(String reason) {
        return "distance".equals(reason);
    }

    /** Variantes visibles cuando el jugador se aleja demasiado mientras el diálogo sigue abierto. */
    static List<String> distanceDismissMessages() {
        return DISTANCE_DISMISS_MESSAGES;
    }

    /** Elige una nueva variante sin repetirla en dos cierres consecutivos. */
    private static String nextDistanceDismissMessage() {
        int count = DISTANCE_DISMISS_MESSAGES.size();
        int nextIndex;
        // On the first call, or with a single message, any index may come up.
        if (lastDistanceDismissMessageIndex < 0 || count < 2) {
            nextIndex = ThreadLocalRandom.current().nextInt(count);
        } else {
            nextIndex = ThreadLocalRandom.current().nextInt(count - 1);
            if (nextIndex >= lastDistanceDismissMessageIndex) nextIndex++;
        }
        lastDistanceDismissMessageIndex = nextIndex;
        return DISTANCE_DISMISS_MESSAGES.get(nextIndex);
    }

    /**
     * Skips drawing when the dialogue screen or a chat or container screen is open, since those
     * paths draw the panel themselves and it would otherwise appear twice.
     */
    private static void renderHud(class_332 graphics, class_9779 deltaTracker) {
        NpcDialogueScreen current = active;
        class_310 client = class_310.method_1551();
        if (current == null || client.field_1755 == current || isUnlockedNotificationScreen(client.field_1755)) return;
        // Mouse position -1,-1 keeps any button from showing a hover highlight on the HUD.
        current.renderPanel(graphics, -1, -1);
    }

    private static void renderOverUnlockedScreen(class_437 screen,
                                                 class_332 graphics, int mouseX, int mouseY) {
        NpcDialogueScreen current = active;
        class_310 client = class_310.method_1551();
        // Draws only over the screen that is currently open and is of an unlocked type.
        if (current == null || client.field_1755 != screen || !isUnlockedNotificationScreen(screen)) return;

        graphics.method_71048();
        current.renderPanel(graphics, mouseX, mouseY);
    }

    /**
     * The chat and container screen types that register hooks.
     */
    private static boolean isUnlockedNotificationScreen(class_437 screen) {
        return screen instanceof class_408 || screen instanceof class_465;
    }

    /**
     * Consume únicamente un clic izquierdo sobre el panel visible que avance el diálogo. Si se hizo
     * clic fuera, deja que la pantalla conserve su comportamiento habitual.
     */
    private static boolean handleUnlockedScreenClick(class_11909 click) {
        // Button 0 is the left button, and the click must fall inside the panel as it was last
        // drawn.
        NpcDialogueScreen current = active;
        if (current == null || click.method_74245() != 0 || current.lastLayout == null
            || !current.lastLayout.panel().contains(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        // The result decides whether the screen still receives the click.
        return current.advanceFromClick();
    }

    static Dialogue parse(String json) {
        return parse(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Checks every field and throws on the first violation. sessionId must be a UUID of at most 64
     * chars, speaker at most 128, baseDelayMs within 250..30000, at most 32 trimmed non-empty
     * paragraphs of at most 2048 chars, and at most 6 choices. A missing baseDelayMs makes
     * root.get return null, so the call throws.
     */
    private static Dialogue parse(JsonObject root) {
        String sessionId = requiredString(root, "sessionId", 64);
        UUID.fromString(sessionId);
        String speaker = requiredString(root, "speaker", 128);
        long baseDelay = root.get("baseDelayMs").getAsLong();
        if (baseDelay < 250L || baseDelay > 30_000L) {
            throw new IllegalArgumentException("Duración base de diálogo inválida");
        }

        JsonArray paragraphSource = root.getAsJsonArray("paragraphs");
        // getAsJsonArray gives null for an absent key, which this check rejects.
        if (paragraphSource == null || paragraphSource.size() > 32) {
            throw new IllegalArgumentException("Lista de párrafos inválida");
        }

        List<String> paragraphs = new ArrayList<>(paragraphSource.size());
        for (JsonElement element : paragraphSource) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Párrafo de diálogo inválido");
            }
            String paragraph = element.getAsString().trim();
            if (paragraph.isEmpty() || paragraph.length() > 2048) {
                throw new IllegalArgumentException("Párrafo de diálogo vacío o demasiado largo");
            }
            paragraphs.add(paragraph);
        }

        JsonArray choiceSource = root.getAsJsonArray("choices");
        if (choiceSource == null || choiceSource.size() > 6) {
            throw new IllegalArgumentException("Lista de opciones inválida");
        }

        List<Choice> choices = new ArrayList<>(choiceSource.size());
        for (JsonElement element : choiceSource) {
            // getAsJsonObject throws for a choice that is not a JSON object.
            JsonObject choice = element.getAsJsonObject();
            String id = requiredString(choice, "id", 64);
            // Checked after trimming; "yes_1" passes while "Yes" or "a b" is rejected.
            if (!id.matches("[a-z0-9_-]{1,64}")) {
                throw new IllegalArgumentException("ID de opción inválido");
            }
            choices.add(new Choice(id, requiredString(choice, "label", 96)));
        }
        // Either list alone may be empty, but not both.
        if (paragraphs.isEmpty() && choices.isEmpty()) {
            throw new IllegalArgumentException("El diálogo no contiene texto ni opciones");
        }
        // Immutable copies, so the record's lists cannot change after parsing.
        return new Dialogue(sessionId, speaker, List.copyOf(paragraphs), baseDelay, List.copyOf(choices));
    }

    /**
     * Trims before the length check, so "  abc  " returns "abc" with length 3; whitespace-only,
     * non-string or missing values throw.
     */
    private static String requiredString(JsonObject object, String name, int maximumLength) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()
            || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Falta " + name);
        }
        String value = element.getAsString().trim();
        if (value.isEmpty() || value.length() > maximumLength) {
            throw new IllegalArgumentException(name + " inválido");
        }
        return value;
    }

    /**
     * Resets all per-session state for a new dialogue and restarts the opening animation. It picks
     * the first text in one of three ways: a prompt in skip mode, a kept or generic prompt for a
     * choice-only dialogue, or the first paragraph with a timed deadline.
     */
    private void begin(Dialogue next, boolean preserveVisibleParagraph) {
        // Captured before it is overwritten, so a choice-only follow-up can keep the text that was
        // on screen.
        String previousText = this.visibleParagraph;
        long now = System.currentTimeMillis();
        this.dialogue = next;
        this.paragraphIndex = 0;
        this.actionSent = false;
        this.cancelSent = false;
        this.choiceCommitted = false;
        this.distanceNotice = false;
        boolean skipNarrative = settings.advanceMode().skipsNarrative();
        // In skip mode choices appear at once if any exist; otherwise they appear at once only
        // when there are no paragraphs to read.
        this.choicesVisible = skipNarrative ? !next.choices().isEmpty() : next.paragraphs().isEmpty();
        if (skipNarrative) {
            this.visibleParagraph = skippedNarrativePrompt(next, now);
            // No timed advance, since skip mode never walks through paragraphs.
            this.paragraphDeadline = Long.MAX_VALUE;
        } else if (next.paragraphs().isEmpty()) {
            // Narrative is shown normally here, so any context saved in skip mode is dropped.
            skippedDecisionContext = null;
            // Si llegan opciones sin párrafos, se conserva el texto visible como contexto en lugar
            // de sustituirlo por el mensaje genérico.
            this.visibleParagraph = preserveVisibleParagraph && !previousText.isBlank()
                ? previousText : GENERIC_CHOICE_PROMPT;
            this.paragraphDeadline = Long.MAX_VALUE;
        } else {
            skippedDecisionContext = null;
            this.visibleParagraph = next.paragraphs().getFirst();
            this.paragraphDeadline = nextDeadline(now, next);
        }
        // Even a reused instance grows again from its collapsed size.
        this.phase = Phase.OPENING;
        this.phaseStartedAt = now;
        this.transitionFromParagraph = null;
        this.contentTransitionStartedAt = 0L;
        // Buttons that are visible from the start fade in beginning now.
        this.choiceTransitionStartedAt = this.choicesVisible ? now : 0L;
        // Clicks stay ignored until the new content has been drawn once.
        this.lastLayout = null;
        this.closingTarget = null;
    }

    /** Muestra un aviso de distancia y programa el cierre del panel tras un breve tiempo. */
    private void showDistanceNotice() {
        class_310 client = class_310.method_1551();
        long now = System.currentTimeMillis();
        String previousText = visibleParagraph;
        String speakerMessage = nextDistanceDismissMessage();

        dialogue = new Dialogue(dialogue.sessionId(), dialogue.speaker(), List.of(speakerMessage),
            DISTANCE_NOTICE_MILLISECONDS, List.of());
        paragraphIndex = 0;
        visibleParagraph = speakerMessage;
        choicesVisible = false;
        actionSent = false;
        // El cierre lo ha pedido el servidor; no se envía una cancelación propia.
        cancelSent = true;
        choiceCommitted = false;
        distanceNotice = true;
        // Already at full size, so the message replaces the text in place.
        phase = Phase.OPEN;
        phaseStartedAt = now;
        transitionFromParagraph = previousText.isBlank() ? null : previousText;
        contentTransitionStartedAt = transitionFromParagraph == null ? 0L : now;
        choiceTransitionStartedAt = 0L;
        paragraphDeadline = now + CONTENT_TRANSITION_MILLISECONDS + DISTANCE_NOTICE_MILLISECONDS;
        lastLayout = null;
        closingTarget = null;

        // Hides the choice screen; the panel stays visible through the HUD.
        if (client.field_1755 == this) client.method_1507(null);
    }

    /**
     * Devuelve el último párrafo como descripción contextual de la decisión. Si el diálogo no
     * trae párrafos, usa la descripción arrastrada y, en su defecto, el mensaje genérico.
     */
    static String contextualChoicePrompt(Dialogue currentDialogue, String carriedPrompt) {
        if (!currentDialogue.paragraphs().isEmpty()) return currentDialogue.paragraphs().getLast();
        if (carriedPrompt != null && !carriedPrompt.isBlank()) return carriedPrompt.trim();
        return GENERIC_CHOICE_PROMPT;
    }

    /**
     * Static, so it survives across instances and sessions. It holds the last prompt of a skipped
     * choice-less dialogue so a following choice dialogue can show it, and is consumed at most
     * once.
     */
    private static SkippedDecisionContext skippedDecisionContext;

    /**
     * A dialogue with choices takes the saved context and clears it, using it only when unexpired
     * and from the same speaker. A dialogue without choices saves its own prompt for 10 s. For
     * example, speaker X's narration at t=0 saves its last paragraph until 10000, and a
     * choice-only dialogue from X at t=3000 shows that paragraph.
     */
    private static String skippedNarrativePrompt(Dialogue next, long now) {
        String carriedPrompt = null;
        if (!next.choices().isEmpty()) {
            SkippedDecisionContext context = skippedDecisionContext;
            // Cleared even when unused, so a stale or mismatched context cannot surface later.
            skippedDecisionContext = null;
            if (context != null && context.expiresAt() >= now && context.speaker().equals(next.speaker())) {
                carriedPrompt = context.prompt();
            }
        }

        String prompt = contextualChoicePrompt(next, carriedPrompt);
        if (next.choices().isEmpty()) {
            skippedDecisionContext = new SkippedDecisionContext(
                next.speaker(), prompt, now + SKIPPED_DECISION_CONTEXT_MILLISECONDS);
        }
        return prompt;
    }

    @Environment(EnvType.CLIENT)
    private record SkippedDecisionContext(String speaker, String prompt, long expiresAt) {}

    /**
     * Deadline after the speed-scaled base delay in timed modes; in click-only modes it is
     * Long.MAX_VALUE.
     */
    private long nextDeadline(long startsAt, Dialogue currentDialogue) {
        return settings.advanceMode().advancesWithTime()
            ? startsAt + settings.speed().duration(currentDialogue.baseDelayMilliseconds())
            : Long.MAX_VALUE;
    }

    /**
     * Order matters. A closing panel only waits for its animation to end. The distance notice is
     * checked before the general deadline, because advanceParagraph would answer its single
     * choice-less message with "__complete".
     */
    private void tickDialogue(class_310 client) {
        long now = System.currentTimeMillis();
        if (phase == Phase.CLOSING) {
            if (now - phaseStartedAt >= ANIMATION_MILLISECONDS) {
                // Each step runs only if this instance still owns it, so a newer screen or
                // dialogue is left alone.
                if (client.field_1755 == this) client.method_1507(null);
                if (active == this) active = null;
            }
            return;
        }
        if (phase == Phase.OPENING && now - phaseStartedAt >= ANIMATION_MILLISECONDS) {
            phase = Phase.OPEN;
        }
        if (transitionFromParagraph != null
            && now - contentTransitionStartedAt >= CONTENT_TRANSITION_MILLISECONDS) {
            transitionFromParagraph = null;
        }

        // Closes without sending anything, because the server ended the session.
        if (distanceNotice && now >= paragraphDeadline) {
            // Also hides the click hint and blocks clicks during the shrink.
            actionSent = true;
            startClosing();
            return;
        }

        // advanceParagraph may still decline, for example during a cross-fade, and then the same
        // deadline fires again on a later tick.
        if (paragraphDeadline != Long.MAX_VALUE && now >= paragraphDeadline) {
            advanceParagraph(now);
        }
        // Keeps the open screen in step with choicesVisible on every tick.
        openChoiceScreenIfNeeded(client);
    }

    /** Abre esta pantalla mientras haya opciones pendientes y la cierra cuando dejan de mostrarse. */
    private void openChoiceScreenIfNeeded(class_310 client) {
        if (choicesVisible && !actionSent && client.field_1755 != this) {
            client.method_1507(this);
        } else if (!choicesVisible && client.field_1755 == this) {
            client.method_1507(null);
        }
    }

    private void advanceParagraph(long now) {
        // A click or deadline during the 220 ms cross-fade does nothing.
        if (actionSent || choicesVisible || phase == Phase.CLOSING || isContentTransitionActive(now)) {
            return;
        }
        // Example: with base delay d after speed scaling, the next paragraph's deadline is now +
        // 220 + d, so reading time starts after the fade ends.
        if (paragraphIndex + 1 < dialogue.paragraphs().size()) {
            transitionFromParagraph = visibleParagraph;
            contentTransitionStartedAt = now;
            paragraphIndex++;
            visibleParagraph = dialogue.paragraphs().get(paragraphIndex);
            paragraphDeadline = nextDeadline(now + CONTENT_TRANSITION_MILLISECONDS, dialogue);
        } else if (!dialogue.choices().isEmpty()) {
            choicesVisible = true;
            choiceTransitionStartedAt = now;
            paragraphDeadline = Long.MAX_VALUE;
            openChoiceScreenIfNeeded(class_310.method_1551());
        } else {
            actionSent = true;
            // Reached after the last paragraph of a dialogue with no choices.
            ValtetecClient.respondToNpcDialogue(dialogue.sessionId(), "__complete");
            startClosing();
        }
    }

    /**
     * Returns true only when it actually advanced; over chat and container screens that value
     * decides whether the click is consumed.
     */
    private boolean advanceFromClick() {
        long now = System.currentTimeMillis();
        if (!distanceNotice && settings.advanceMode().advancesWithClick() && !choicesVisible && !actionSent
            && phase != Phase.CLOSING && !isContentTransitionActive(now)) {
            advanceParagraph(now);
            return true;
        }
        return false;
    }

    /**
     * False for a null mode, and the hint disappears once choices, a response or closing take
     * over.
     */
    static boolean showsAdvanceHint(NpcDialoguePreferences.AdvanceMode mode,
                                    boolean choicesVisible, boolean actionSent, boolean closing) {
        return mode != null && mode.advancesWithClick()
            && !choicesVisible && !actionSent && !closing;
    }

    /**
     * Fracción de tiempo de lectura todavía disponible. Los modos que no avanzan con el tiempo
     * devuelven siempre la barra completa.
     */
    static double remainingTimeRatio(NpcDialoguePreferences.AdvanceMode mode, long deadline,
                                     long now, long duration) {
        if (mode == null || !mode.advancesWithTime() || deadline == Long.MAX_VALUE) return 1.0;
        // With no duration the bar is either full or empty.
        if (duration <= 0L) return deadline > now ? 1.0 : 0.0;
        double ratio = (deadline - now) / (double) duration;
        return Math.max(0.0, Math.min(1.0, ratio));
    }

    /** Calcula desde qué x debe dibujarse el tiempo restante sobre la pista. */
    static int remainingBarLeft(int x, int width, double remainingRatio) {
        double clampedRatio = Math.max(0.0, Math.min(1.0, remainingRatio));
        int remainingWidth = (int) Math.ceil(Math.max(0, width) * clampedRatio);
        return x + Math.max(0, width) - remainingWidth;
    }

    /**
     * Linear fraction of elapsed time, clamped to [0, 1]; a zero duration counts as finished.
     */
    static double transitionProgress(long startedAt, long now, long duration) {
        if (duration <= 0L) return 1.0;
        return Math.max(0.0, Math.min(1.0, (double) (now - startedAt) / duration));
    }

    /** Curva smoothstep para suavizar los cambios de contenido. */
    static double smoothTransition(double progress) {
        double clamped = Math.max(0.0, Math.min(1.0, progress));
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /** Ancho máximo del panel junto al borde derecho sin invadir la barra de accesos. */
    static int panelWidthLimit(int screenWidth) {
        int safeScreenWidth = Math.max(1, screenWidth);
        int hotbarWidth = Math.min(CUSTOM_HOTBAR_MAX_WIDTH,
            Math.max(0, safeScreenWidth - HOTBAR_CLEARANCE));
        int hotbarRight = safeScreenWidth / 2 + (hotbarWidth + 1) / 2;
        int availableOnRight = safeScreenWidth - MARGIN - HOTBAR_CLEARANCE - hotbarRight;
        return Math.max(1, Math.min(MAX_PANEL_WIDTH, availableOnRight));
    }

    /**
     * True only while a previous paragraph exists and less than 220 ms has passed since the
     * cross-fade began.
     */
    private boolean isContentTransitionActive(long now) {
        return this.transitionFromParagraph != null
            && now - this.contentTransitionStartedAt < CONTENT_TRANSITION_MILLISECONDS;
    }

    /** Con la narración omitida, completa directamente los diálogos que no tienen opciones. */
    private void completeSkippedNarrative() {
        if (!settings.advanceMode().skipsNarrative() || !dialogue.choices().isEmpty() || actionSent) return;
        actionSent = true;
        ValtetecClient.respondToNpcDialogue(dialogue.sessionId(), "__complete");
        startClosing();
    }

    /**
     * Idempotent. It fixes the rectangle from the last render so the shrink starts from the size
     * actually drawn, even after choices are hidden and the computed height changes. Without a
     * prior render, the size keeps being recomputed each frame.
     */
    private void startClosing() {
        if (phase == Phase.CLOSING) return;
        if (lastLayout != null) {
            HitBox panel = lastLayout.panel();
            closingTarget = new AnimatedPanel(panel.x(), panel.y(), panel.width(), panel.height());
        }
        phase = Phase.CLOSING;
        phaseStartedAt = System.currentTimeMillis();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY,
                             float partialTick) {
        // The panel is drawn first, then the base render.
        renderPanel(graphics, mouseX, mouseY);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Wraps the text twice: first at the width limit to find the longest line, then at the real
     * text width once the panel width is chosen. Height is padding + 10 for the speaker row + 7
     * gap + narrative + choices + hint + padding. It finishes by storing lastLayout for click
     * handling.
     */
    private void renderPanel(class_332 graphics, int mouseX, int mouseY) {
        class_327 font = class_310.method_1551().field_1772;
        int screenWidth = graphics.method_51421();
        int screenHeight = graphics.method_51443();
        long now = System.currentTimeMillis();
        boolean contentTransitionActive = isContentTransitionActive(now);

        int widthLimit = panelWidthLimit(screenWidth);
        // Example: a width limit of 90 uses 4 px padding, leaving 82 for text.
        int panelPadding = widthLimit < 96 ? 4 : PADDING;
        List<class_5481> lines = font.method_1728(class_2561.method_43470(visibleParagraph),
            Math.max(1, widthLimit - panelPadding * 2));
        List<class_5481> previousLines = contentTransitionActive
            ? font.method_1728(class_2561.method_43470(transitionFromParagraph), Math.max(1, widthLimit - panelPadding * 2))
            : List.of();
        int longest = font.method_1727(dialogue.speaker());
        for (class_5481 line : lines) longest = Math.max(longest, font.method_30880(line));
        for (class_5481 line : previousLines) longest = Math.max(longest, font.method_30880(line));
        if (choicesVisible) {
            for (Choice choice : dialogue.choices()) longest = Math.max(longest, font.method_1727(choice.label()));
        }

        // Example: with limit 297, longest 150 and padding 9, the width is max(128, 168) = 168;
        // any result is then capped at the limit.
        int panelWidth = Math.max(Math.min(MIN_PANEL_WIDTH, widthLimit),
            longest + panelPadding * 2);
        panelWidth = Math.min(widthLimit, panelWidth);
        // While closing, the fixed width is used, so the shrink starts from the last full size.
        if (phase == Phase.CLOSING && closingTarget != null) {
            panelWidth = closingTarget.width();
        }
        int textWidth = Math.max(1, panelWidth - panelPadding * 2);
        // Rewrapped at the final width, which may be narrower than the first pass.
        lines = font.method_1728(class_2561.method_43470(visibleParagraph), textWidth);
        previousLines = contentTransitionActive
            ? font.method_1728(class_2561.method_43470(transitionFromParagraph), textWidth) : List.of();
        double contentProgress = contentTransitionActive
            ? smoothTransition(transitionProgress(contentTransitionStartedAt, now,
            CONTENT_TRANSITION_MILLISECONDS)) : 1.0;
        // 10 px per line, with at least one line's worth so an empty text keeps its row.
        int currentTextHeight = Math.max(1, lines.size()) * 10;
        int previousTextHeight = Math.max(1, previousLines.size()) * 10;
        // Example: going from 3 lines (30) to 1 line (10) at progress 0.5 gives a height of 20, so
        // the panel resizes smoothly.
        int narrativeHeight = contentTransitionActive
            ? (int) Math.round(previousTextHeight
            + (currentTextHeight - previousTextHeight) * contentProgress)
            : currentTextHeight;
        // Example: 3 choices give 8 + 69 - 4 = 73, because the last button has no trailing gap.
        int choiceHeight = choicesVisible ? 8 + dialogue.choices().size() * 23 - 4 : 0;
        boolean advanceHintVisible = showsAdvanceHint(settings.advanceMode(), choicesVisible, actionSent,
                phase == Phase.CLOSING) && !distanceNotice;
        int advanceHintHeight = advanceHintVisible ? 20 : 0;
        // Example: one line, no choices, hint shown and padding 9 give 9+10+7+10+0+20+9 = 65.
        int panelHeight = panelPadding + 10 + 7 + narrativeHeight + choiceHeight
            + advanceHintHeight + panelPadding;
        if (phase == Phase.CLOSING && closingTarget != null) {
            panelHeight = closingTarget.height();
        }

        // Anchored at the bottom-right margin, or at the fixed rectangle while closing.
        int targetX = phase == Phase.CLOSING && closingTarget != null
            ? closingTarget.x() : screenWidth - MARGIN - panelWidth;
        int targetY = phase == Phase.CLOSING && closingTarget != null
            ? closingTarget.y() : screenHeight - MARGIN - panelHeight;
        double expansion = animationVisibility(now);
        AnimatedPanel animatedPanel = animatedPanel(targetX, targetY, panelWidth, panelHeight, expansion);
        double panelOpacity = animatedPanelOpacity(expansion);
        double contentOpacity = animatedContentOpacity(expansion);
        // Content is laid out at the full target position while only the background animates;
        // method_44379 receives the animated bounds before content is drawn.
        int x = targetX;
        int y = targetY;
        roundedFill(graphics, animatedPanel.x(), animatedPanel.y(), animatedPanel.width(),
            animatedPanel.height(), 9, withOpacity(PANEL_BORDER, panelOpacity));
        roundedFill(graphics, animatedPanel.x() + 1, animatedPanel.y() + 1, animatedPanel.width() - 2,
            animatedPanel.height() - 2, 8, withOpacity(PANEL_BACKGROUND, panelOpacity));
        graphics.method_44379(animatedPanel.x(), animatedPanel.y(), animatedPanel.right(), animatedPanel.bottom());

        // Inset 9 px on each side along the panel's top edge.
        renderTimeBar(graphics, x + 9, y + 1, panelWidth - 18, now, contentOpacity);

        // Shows, for example, "2 / 5" on the second of five paragraphs, and "1 / 1" when there are
        // none.
        String status = distanceNotice ? "TE HAS ALEJADO"
            : choicesVisible ? "ELIGE UNA RESPUESTA"
            : (paragraphIndex + 1) + " / " + Math.max(1, dialogue.paragraphs().size());
        // Nearly invisible text is skipped rather than drawn at almost zero alpha.
        if (contentOpacity > 0.02) {
            graphics.method_51433(font, dialogue.speaker(), x + panelPadding, y + panelPadding,
                withOpacity(GOLD, contentOpacity), false);
            graphics.method_51433(font, status,
                x + panelWidth - panelPadding - font.method_1727(status), y + panelPadding,
                withOpacity(MUTED, contentOpacity), false);
        }

        // Below the speaker row: 10 px of text plus a 7 px gap.
        int textY = y + panelPadding + 17;
        // The old text slides up and fades out while the new text rises from 5 px below and fades
        // in.
        if (contentTransitionActive) {
            drawNarrativeLines(graphics, font, previousLines, x + panelPadding,
                textY - (int) Math.round(CONTENT_SLIDE_DISTANCE * contentProgress), contentOpacity * (1.0 - contentProgress));
            drawNarrativeLines(graphics, font, lines, x + panelPadding,
                textY + (int) Math.round(CONTENT_SLIDE_DISTANCE * (1.0 - contentProgress)), contentOpacity * contentProgress);
        } else {
            drawNarrativeLines(graphics, font, lines, x + panelPadding, textY, contentOpacity);
        }
        // Placed in the bottom-right corner inside the padding.
        if (advanceHintVisible) {
            renderAdvanceIcon(graphics, x + panelWidth - panelPadding - MOUSE_ICON_WIDTH,
                    y + panelHeight - panelPadding - MOUSE_ICON_HEIGHT, contentOpacity);
        }

        List<HitBox> choiceBoxes = new ArrayList<>();
        if (choicesVisible) {
            // One overall progress drives all buttons, each offset in the loop below.
            double choiceProgress = smoothTransition(transitionProgress(choiceTransitionStartedAt, now,
                CHOICE_TRANSITION_MILLISECONDS));
            int choiceY = textY + narrativeHeight + 8;
            for (int index = 0; index < dialogue.choices().size(); index++) {
                Choice choice = dialogue.choices().get(index);
                // Buttons are staggered: each later button starts 0.08 later, and the 1.4 factor
                // lets the last of 6 (0.4 later) finish with the transition.
                double buttonProgress = smoothTransition(Math.max(0.0,
                    Math.min(1.0, choiceProgress * 1.40 - index * 0.08)));
                // Each button rises 5 px into place as it appears.
                int renderedChoiceY = choiceY + (int) Math.round(5.0 * (1.0 - buttonProgress));
                double buttonOpacity = contentOpacity * buttonProgress;
                // Hover is tested at the drawn position; the HUD path passes -1,-1, so nothing
                // highlights there.
                boolean hovered = contains(x + panelPadding, renderedChoiceY, textWidth,
                    CHOICE_BUTTON_HEIGHT, mouseX, mouseY);
                roundedFill(graphics, x + panelPadding, renderedChoiceY, textWidth,
                    CHOICE_BUTTON_HEIGHT, 5, withOpacity(hovered ? GOLD : BUTTON, buttonOpacity));
                if (hovered) {
                    roundedFill(graphics, x + panelPadding + 1, renderedChoiceY + 1,
                        textWidth - 2, CHOICE_BUTTON_HEIGHT - 2, 4,
                        withOpacity(BUTTON_HOVER, buttonOpacity));
                }
                if (buttonOpacity > 0.02) {
                    graphics.method_25300(font, choice.label(), x + panelWidth / 2,
                        renderedChoiceY + 6,
                        withOpacity(hovered ? GOLD : TEXT, buttonOpacity));
                }
                // Buttons become clickable only after 35% of their own fade, so nearly invisible
                // buttons ignore clicks.
                if (buttonProgress >= 0.35) {
                    choiceBoxes.add(new HitBox(x + panelPadding, renderedChoiceY, textWidth,
                        CHOICE_BUTTON_HEIGHT, index));
                }
                choiceY += CHOICE_BUTTON_HEIGHT + 4;
            }
        }
        // Pairs with the method_44379 call and is made after all content is drawn.
        graphics.method_44380();
        // The panel box is the full target rectangle, not the animated one.
        lastLayout = new Layout(new HitBox(x, y, panelWidth, panelHeight, -1), List.copyOf(choiceBoxes));
    }

    /**
     * Interpolates from a 12x12 box to the target size while keeping the bottom-right corner
     * fixed. Example: target (100,50,200,80) at expansion 0.5 gives width 12+94=106 and height
     * 12+34=46 at (194,84).
     */
    static AnimatedPanel animatedPanel(int targetX, int targetY, int targetWidth, int targetHeight,
                                       double expansion) {
        int safeWidth = Math.max(1, targetWidth);
        int safeHeight = Math.max(1, targetHeight);
        int collapsedWidth = Math.min(COLLAPSED_PANEL_SIZE, safeWidth);
        int collapsedHeight = Math.min(COLLAPSED_PANEL_SIZE, safeHeight);
        double clamped = Math.max(0.0, Math.min(1.0, expansion));
        int width = collapsedWidth + (int) Math.round((safeWidth - collapsedWidth) * clamped);
        int height = collapsedHeight + (int) Math.round((safeHeight - collapsedHeight) * clamped);
        int right = targetX + safeWidth;
        int bottom = targetY + safeHeight;
        return new AnimatedPanel(right - width, bottom - height, width, height);
    }

    /**
     * The background is fully opaque from expansion 0.32, well before the panel reaches full size.
     */
    static double animatedPanelOpacity(double expansion) {
        double fadeProgress = Math.max(0.0, Math.min(1.0, expansion / 0.32));
        return smoothTransition(fadeProgress);
    }

    /**
     * Content starts fading in at expansion 0.42; for example 0.71 maps to 0.5, which smoothstep
     * leaves at 0.5.
     */
    static double animatedContentOpacity(double expansion) {
        double fadeProgress = Math.max(0.0, Math.min(1.0, (expansion - 0.42) / 0.58));
        return smoothTransition(fadeProgress);
    }

    /**
     * Lines are stacked 10 px apart in a single colour.
     */
    private static void drawNarrativeLines(class_332 graphics, class_327 font,
                                           List<class_5481> lines, int x, int y,
                                           double opacity) {
        if (opacity <= 0.02) return;
        int lineY = y;
        int color = withOpacity(TEXT, opacity);
        for (class_5481 line : lines) {
            graphics.method_51430(font, line, x, lineY, color, false);
            lineY += 10;
        }
    }

    /** Representa solo el tiempo aún disponible; los modos sin límite muestran barra completa. */
    private void renderTimeBar(class_332 graphics, int x, int y, int width, long now,
                               double opacity) {
        if (width <= 0) return;
        graphics.method_25294(x, y, x + width, y + 2, withOpacity(GOLD_TRACK, opacity));
        NpcDialoguePreferences.AdvanceMode mode = distanceNotice ? NpcDialoguePreferences.AdvanceMode.AUTOMATIC : settings.advanceMode();
        long duration = distanceNotice ? DISTANCE_NOTICE_MILLISECONDS : settings.speed().duration(dialogue.baseDelayMilliseconds());
        double remaining = remainingTimeRatio(
                mode, paragraphDeadline, now, duration);
        int remainingLeft = remainingBarLeft(x, width, remaining);
        if (remainingLeft < x + width) {
            graphics.method_25294(remainingLeft, y, x + width, y + 2, withOpacity(GOLD, opacity));
        }
    }

    /** Dibuja el icono de clic izquierdo, que crece ligeramente a medida que aparece. */
    private void renderAdvanceIcon(class_332 graphics, int x, int y, double opacity) {
        // Faint icons are skipped. Scale grows from 0.84 to 1.0 with opacity, around the icon
        // centre at (x+6, y+8), using the 12x16 region at u=v=0 of the 48x64 texture.
        if (opacity <= 0.15) return;
        float scale = (float) (0.84 + 0.16 * smoothTransition(opacity));
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x + 6.0f, y + 8.0f);
        graphics.method_51448().scale(scale, scale);
        graphics.method_25302(class_10799.field_56883, MOUSE_LEFT_CLICK_TEXTURE,
            -MOUSE_ICON_WIDTH / 2, -MOUSE_ICON_HEIGHT / 2, 0.0f, 0.0f, MOUSE_ICON_WIDTH, MOUSE_ICON_HEIGHT,
            MOUSE_TEXTURE_WIDTH, MOUSE_TEXTURE_HEIGHT, MOUSE_TEXTURE_WIDTH, MOUSE_TEXTURE_HEIGHT);
        graphics.method_51448().popMatrix();
    }

    /**
     * 0..1 growing while OPENING, 1 while OPEN and 1..0 while CLOSING, eased by smoothTransition.
     */
    private double animationVisibility(long now) {
        double progress = smoothTransition(transitionProgress(phaseStartedAt, now, ANIMATION_MILLISECONDS));
        if (phase == Phase.CLOSING) return 1.0 - progress;
        if (phase == Phase.OPEN) return 1.0;
        return progress;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Non-left clicks and clicks before the first render go to the base handler.
        if (event.method_74245() != 0 || lastLayout == null) return super.method_25402(event, doubleClick);
        // Solo un clic sobre una opción la elige; cualquier otro clic izquierdo se consume sin
        // responder ni cerrar el diálogo.
        if (!actionSent) {
            // Choices can be clicked only until a response is sent.
            for (HitBox box : lastLayout.choiceButtons()) {
                if (box.contains(event.comp_4798(), event.comp_4799())) {
                    choose(box.index());
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Escape cancels the dialogue and closes it.
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            cancelDialogue();
            return true;
        }
        return super.method_25404(event);
    }

    /** Una elección ya confirmada no puede convertirse otra vez en cancelación por un cierre local. */
    private void cancelDialogue() {
        if (!choiceCommitted && !cancelSent) {
            cancelSent = true;
            actionSent = true;
            ValtetecClient.respondToNpcDialogue(dialogue.sessionId(), "__cancel");
        }
        choicesVisible = false;
        startClosing();
    }

    /**
     * Out-of-range indexes and hidden choices are ignored, so a stale hit box cannot send a second
     * answer.
     */
    private void choose(int index) {
        if (!choicesVisible || index < 0 || index >= dialogue.choices().size()) return;
        actionSent = true;
        choiceCommitted = true;
        Choice choice = dialogue.choices().get(index);
        ValtetecClient.respondToNpcDialogue(dialogue.sessionId(), choice.id());
        choicesVisible = false;
        startClosing();
    }

    /**
     * Example: x=10, width=5 contains mouseX 10 through 14.99 but not 15.
     */
    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Multiplica el alfa de un color ARGB por la opacidad indicada. */
    private static int withOpacity(int color, double opacity) {
        // Example: an alpha of 0xF2 (242) at opacity 0.5 becomes round(121.0) = 121, and the RGB
        // bits stay unchanged.
        double clamped = Math.max(0.0, Math.min(1.0, opacity));
        int sourceAlpha = color >>> 24;
        int alpha = (int) Math.round(sourceAlpha * clamped);
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Approximates rounded corners with four overlapping rectangles: two inset by the radius along
     * one axis each, and two inset by half the radius (at least 2) and by 2. The radius is capped
     * at half the shorter side, so a 20x10 box with radius 9 uses 5.
     */
    private static void roundedFill(class_332 graphics, int x, int y, int width, int height,
                                    int cornerRadius, int color) {
        if (width <= 0 || height <= 0) return;
        int radius = Math.max(1, Math.min(cornerRadius, Math.min(width, height) / 2));
        graphics.method_25294(x + radius, y, x + width - radius, y + height, color);
        graphics.method_25294(x, y + radius, x + width, y + height - radius, color);
        graphics.method_25294(x + 2, y + Math.max(2, radius / 2), x + width - 2, y + height - Math.max(2, radius / 2), color);
        graphics.method_25294(x + Math.max(2, radius / 2), y + 2, x + width - Math.max(2, radius / 2), y + height - 2, color);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
