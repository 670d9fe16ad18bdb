// Stand-in for the game's key binding (class_304): bound key, held state and queued presses; see README.md.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    /** Every binding made so far by id, as the game keeps them (a new one with the same id replaces the old). */
    private static final Map<String, class_304> BY_ID = new LinkedHashMap<>();

    private final String translationKey;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    /** The category only sorts the game's controls screen, which is not here, so it is not kept. */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.boundKey = type.method_1447(code);
        BY_ID.put(translationKey, this);
    }

    static Collection<class_304> all() {
        return BY_ID.values();
    }

    String translationKey() {
        return translationKey;
    }

    /** The bound key as written to options.txt, e.g. "key.keyboard.258" or "key.mouse.1". */
    String savedKey() {
        // The game saves a key by its name, such as "key.keyboard.tab"; this stub saves the
        // numeric code.
        String type = switch (boundKey.type()) {
            case field_1668 -> "keyboard";
            case field_1672 -> "mouse";
        };
        return "key." + type + "." + boundKey.code();
    }

    static class_3675.class_306 parseSavedKey(String saved) {
        String[] parts = saved.split("\\.");
        class_3675.class_307 type = switch (parts[1]) {
            case "keyboard" -> class_3675.class_307.field_1668;
            case "mouse" -> class_3675.class_307.field_1672;
            default -> throw new IllegalArgumentException(saved);
        };
        return type.method_1447(Integer.parseInt(parts[2]));
    }

    /**
     * A key or mouse button went down or up in the window (the host calls this): every binding on
     * it follows the key's held state, also while a screen is open, so a key held across a screen
     * is still seen held; a press queues one click for method_1436 only when it is meant for the
     * world (no screen open).
     */
    public static void onKey(class_3675.class_306 key, boolean down, boolean click) {
        for (class_304 binding : all()) {
            if (binding.boundKey.equals(key)) {
                binding.pressed = down;
                if (click) {
                    binding.timesPressed++;
                }
            }
        }
    }

    /** Drops queued clicks (the game does this when a screen opens); held keys stay held. */
    public static void unpressAll() {
        // The game's version also releases every binding; this one only clears the queued presses.
        for (class_304 binding : all()) {
            binding.timesPressed = 0;
        }
    }

    /** Takes one queued press; false when none is left. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Whether the bound key is held. */
    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1417(class_11908 event) {
        return boundKey.type() != class_3675.class_307.field_1672 && boundKey.code() != -1
                && boundKey.code() == event.comp_4795();
    }

    public boolean method_1433(class_11909 event) {
        return boundKey.type() == class_3675.class_307.field_1672 && boundKey.code() == event.method_74245();
    }

    public void method_1422(class_3675.class_306 key) {
        this.boundKey = key;
    }

    /** Refreshes the key-to-binding table; bindings are matched by their bound key directly here. */
    public static void method_1426() {
    }

    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey.displayName());
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
