// Stand-in for the game's chat text component (class_2561): a literal string with a style; see README.md.
package net.minecraft;

import java.util.function.UnaryOperator;

public final class class_2561 {
    private final String text;
    private final class_2583 style;

    private class_2561(String text, class_2583 style) {
        this.text = text;
        this.style = style;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, class_2583.field_24360);
    }

    public class_2561 method_27694(UnaryOperator<class_2583> edit) {
        return new class_2561(text, edit.apply(style));
    }

    class_2583 style() {
        return style;
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
