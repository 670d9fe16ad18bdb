// Stand-in for the game's language manager (class_1076): the language lives in the options (class_315.field_1883).
package net.minecraft;

public final class class_1076 {
    /** Nothing here is translated, so the choice needs no keeping beyond the options. */
    public void method_4667(String language) {
    }
}
