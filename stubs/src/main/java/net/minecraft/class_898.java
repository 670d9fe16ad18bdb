// Stand-in for the game's entity render dispatcher (class_898): hands out the player renderer; see README.md.
package net.minecraft;

public class class_898 {
    private final class_897 playerRenderer = new class_897();

    public class_897 method_3953(class_746 entity) {
        return playerRenderer;
    }
}
