// Stand-in for the game's data component type (class_9331): a typed key for item stack components; see README.md.
package net.minecraft;

public final class class_9331<T> {
    private final String name;

    public class_9331(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
