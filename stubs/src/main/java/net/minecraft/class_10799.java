// Stand-in for the game's render pipelines (class_10799): the pipeline passed to draw calls, known by identity.
package net.minecraft;

public final class class_10799 {
    /** The textured GUI pipeline, the only one the mod draws with. */
    public static final class_10799 field_56883 = new class_10799();

    private class_10799() {
    }
}
