// Stand-in for the game's interaction manager (class_636): whether the game mode shows status bars; see stubs/README.
package net.minecraft;

public class class_636 {
    public boolean statusBars = true;

    public boolean method_2908() {
        return statusBars;
    }

    /** The player's use click (right button) in the world with no screen open; the host calls it. */
    public void interact(class_746 player) {
    }
}
