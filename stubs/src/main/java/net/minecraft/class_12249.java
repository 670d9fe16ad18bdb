// Stand-in for the game's render layers (class_12249): the layer the tracker ribbons use; see README.md.
package net.minecraft;

public final class class_12249 {
    private static final class_1921 DEBUG_QUADS = new class_1921();

    private class_12249() {
    }

    public static class_1921 method_76023() {
        return DEBUG_QUADS;
    }
}
