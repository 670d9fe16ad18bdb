// Stand-in for one game option (class_7172): a named value that is set and read back.
package net.minecraft;

public final class class_7172<T> {
    private final String key;
    private T value;

    public class_7172(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public void method_41748(T value) {
        // No validation or change callback here, unlike the game's option.
        this.value = value;
    }

    public T method_41753() {
        return value;
    }

    String key() {
        return key;
    }
}
