// Stand-in for the game's registry (class_2378): a map from entry to id; see README.md.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2378<T> {
    public final Map<T, class_2960> ids = new HashMap<>();

    public class_2960 method_10221(T value) {
        return ids.get(value);
    }
}
