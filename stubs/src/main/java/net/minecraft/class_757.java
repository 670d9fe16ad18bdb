// Stand-in for the game's renderer (class_757): one frame draws the world (when asked) then the screen.
package net.minecraft;

public final class class_757 {
    private int worldFrames;

    /** Renders a frame; renderLevel is false when the world is hidden. */
    public void method_3192(class_9779 deltaTracker, boolean renderLevel) {
        if (renderLevel) {
            worldFrames++;
        }
    }
}
