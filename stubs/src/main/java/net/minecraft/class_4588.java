// Stand-in for the game's vertex consumer (class_4588): takes vertex positions and colours; see README.md.
package net.minecraft;

public interface class_4588 {
    /**
     * The game's vertex consumer also takes texture, light and normal data.
     */
    class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z);

    class_4588 method_1336(int red, int green, int blue, int alpha);
}
