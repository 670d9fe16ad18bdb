// Stand-in for the game's key binding (class_304): bound key, held state and queued presses; see stubs/README.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.boundKey = type.method_1447(code);
        this.category = category;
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
