// Stand-in for the game's render layer (class_1921): a named way of drawing vertices; see README.md.
package net.minecraft;

public final class class_1921 {
    private final String name;

    public class_1921(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
