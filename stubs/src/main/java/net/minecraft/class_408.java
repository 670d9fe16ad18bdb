// Stand-in for the game's chat screen (class_408): the line being typed, sent as a client command or a chat message, and the chat list; see README.md.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class class_408 extends class_437 {
    /** How long a chat line stays on screen while the chat is closed: 200 ticks, as the game counts it. */
    private static final long SHOWN_TICKS = 200;
    private static final int LIST_WIDTH = 320;
    private static final List<Line> LINES = new CopyOnWriteArrayList<>();
    /** Game ticks so far; the host counts them. */
    private static long ticks;

    /** The text typed so far. */
    private final StringBuilder text = new StringBuilder();

    public class_408(String initialText) {
        super(class_2561.method_43470("Chat"));
        text.append(initialText);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        text.appendCodePoint(event.comp_4793());
        return true;
    }

    /** Enter sends the line and closes the chat, Backspace deletes, Escape closes. */
    @Override
    public boolean method_25404(class_11908 event) {
        if (event.method_74229()) {
            String line = text.toString().trim();
            field_22787.method_1507(null);
            if (!line.isEmpty()) {
                submit(line);
            }
            return true;
        }
        if (event.comp_4795() == 259) {
            if (!text.isEmpty()) {
                text.setLength(text.offsetByCodePoints(text.length(), -1));
            }
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        graphics.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        boolean caret = System.currentTimeMillis() / 300 % 2 == 0;
        graphics.method_51433(field_22793, text + (caret ? "_" : ""), 4, field_22790 - 12, 0xFFFFFFFF, true);
        super.method_25394(graphics, mouseX, mouseY, frameTime);
    }

    /**
     * Sends a line as typed in chat: with a leading slash, a client command run on Fabric's active
     * dispatcher (its feedback, or why it failed, goes to the chat list) or, when connected and no
     * client command has that name, a command for the server; else a chat message.
     * Returns the chat lines it added.
     */
    public static List<String> submit(String line) {
        List<String> added = new ArrayList<>();
        if (!line.startsWith("/")) {
            // A chat message goes straight into the list in this stub; the game sends it to the
            // server and shows it once it comes back.
            add(class_2561.method_43470("<" + class_310.method_1551().field_1724.name + "> " + line), 0xFFFFFFFF);
            added.add(LINES.getLast().text);
            return added;
        }
        // A command the client does not know goes to the server, as the game sends it.
        class_634 handler = class_310.method_1551().method_1562();
        if (handler != null && ClientCommandManager.getActiveDispatcher().getRoot()
                .getChild(line.substring(1).trim().split("\\s+")[0]) == null) {
            handler.sendCommand(line.substring(1));
            return added;
        }
        FabricClientCommandSource source = message -> {
            add(message, 0xFFFFFFFF);
            added.add(message.getString());
        };
        try {
            ClientCommandManager.getActiveDispatcher().execute(line.substring(1), source);
        } catch (RuntimeException failure) {
            String reason = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            add(class_2561.method_43470(reason), 0xFFFF5555);
            added.add(reason);
        }
        return added;
    }

    /** Adds a line to the chat list. */
    public static void add(class_2561 message, int color) {
        // Every line is kept in this stub, unlike the game's chat, which drops the oldest beyond
        // 100 messages.
        LINES.add(new Line(message.getString(), color, ticks));
    }

    /** One game tick has passed. */
    public static void countTick() {
        ticks++;
    }

    /** The chat list, oldest first. */
    public static List<String> lines() {
        return LINES.stream().map(Line::text).toList();
    }

    /**
     * Draws the chat list at the bottom left (the host calls it after the screen): the last lines
     * of the last 200 ticks, or the last twenty while the chat screen is open.
     */
    public static void renderList(class_332 graphics, class_327 font, int height, boolean chatOpen) {
        List<class_5481> rows = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (Line line : LINES.subList(Math.max(0, LINES.size() - 20), LINES.size())) {
            if (chatOpen || ticks - line.time < SHOWN_TICKS) {
                for (class_5481 row : font.method_1728(class_2561.method_43470(line.text), LIST_WIDTH - 4)) {
                    rows.add(row);
                    colors.add(line.color);
                }
            }
        }
        // The bottom row sits above the hotbar and the status bars.
        int y = height - 52;
        for (int i = rows.size() - 1; i >= 0 && y > 0; i--, y -= font.field_2000) {
            graphics.method_25294(2, y - 1, 2 + LIST_WIDTH, y + font.field_2000 - 1, 0x80000000);
            graphics.method_51430(font, rows.get(i), 4, y, colors.get(i), true);
        }
    }

    private record Line(String text, int color, long time) {
    }
}
