// Stand-in for the game's beacon renderer (class_822): the beam texture and beam submission; see README.md.
package net.minecraft;

public class class_822 {
    public static final class_2960 field_4338 = class_2960.method_60655("minecraft", "textures/entity/beacon_beam.png");
    public static int beamsSubmitted;

    public static void method_3545(class_4587 matrices, class_11659 queue, class_2960 texture, float heightScale,
            float rotationDegrees, int minHeight, int maxHeight, int color, float innerScale, float outerScale) {
        // Only counts; the game queues the beam's geometry.
        beamsSubmitted++;
    }
}
