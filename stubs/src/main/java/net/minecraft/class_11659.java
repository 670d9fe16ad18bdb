// Stand-in for the game's render command queue (class_11659): collects custom geometry submitted for a frame; see README.md.
package net.minecraft;

public interface class_11659 {
    void method_73483(class_4587 matrices, class_1921 layer, class_11661 renderer);

    @FunctionalInterface
    interface class_11661 {
        void render(class_4587.class_4665 pose, class_4588 vertices);
    }
}
