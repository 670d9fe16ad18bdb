// Stand-in for the game's interaction manager (class_636): whether the game mode shows status bars; see README.md.
package net.minecraft;

public class class_636 {
    /** The player here is always in a game mode with health and hunger. */
    public boolean method_2908() {
        return true;
    }

    /** The player's use click (right button) in the world with no screen open; the host calls it. It goes to the server. */
    public void interact(class_746 player) {
        class_310.method_1551().method_1562().server().dialogues().use(player.x, player.y, player.z);
    }
}
