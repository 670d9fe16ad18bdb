// Stand-in for the game's fluid state (class_3610): only whether there is a fluid; see README.md.
package net.minecraft;

public class class_3610 {
    private final boolean empty;

    public class_3610(boolean empty) {
        this.empty = empty;
    }

    public boolean method_15769() {
        return empty;
    }
}
