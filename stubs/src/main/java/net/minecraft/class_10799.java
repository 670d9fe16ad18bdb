// Stand-in for the game's render pipelines (class_10799): named pipelines passed to draw calls.
package net.minecraft;

public final class class_10799 {
    /** The textured GUI pipeline. */
    public static final class_10799 field_56883 = new class_10799("gui_textured");

    private final String name;

    private class_10799(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
