// Stand-in for the game's input utilities (class_3675): keys by type and code, held-key queries.
package net.minecraft;

public final class class_3675 {
    /** The unbound key. */
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() {
    }

    /** The key of a key event. */
    public static class_306 method_15985(class_11908 event) {
        return event.comp_4795() == -1 ? field_16237 : class_307.field_1668.method_1447(event.comp_4795());
    }

    /** Whether the key with this GLFW code is held down in the window. */
    public static boolean method_15987(class_1041 window, int key) {
        return window.heldKeys.contains(key);
    }

    public enum class_307 {
        field_1668,
        field_1672;

        public class_306 method_1447(int code) {
            return new class_306(this, code);
        }
    }

    public record class_306(class_307 type, int code) {
        /** A readable key name, such as "TAB", "F8" or "MOUSE 2". */
        String displayName() {
            if (code == -1) return "NONE";
            if (type == class_307.field_1672) return "MOUSE " + (code + 1);
            return switch (code) {
                case 32 -> "SPACE";
                case 256 -> "ESCAPE";
                case 257 -> "ENTER";
                case 258 -> "TAB";
                case 259 -> "BACKSPACE";
                case 340 -> "LEFT SHIFT";
                case 341 -> "LEFT CONTROL";
                case 342 -> "LEFT ALT";
                default -> code >= 290 && code <= 314 ? "F" + (code - 289)
                        : code >= 32 && code < 127 ? String.valueOf((char) code) : "KEY " + code;
            };
        }
    }
}
