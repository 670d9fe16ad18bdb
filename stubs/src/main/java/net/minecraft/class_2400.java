// Stand-in for the game's simple particle type (class_2400): a named particle with no options; see README.md.
package net.minecraft;

public final class class_2400 implements class_2394 {
    private final String name;

    public class_2400(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
