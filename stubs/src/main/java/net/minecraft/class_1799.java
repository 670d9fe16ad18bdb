// Stand-in for the game's item stack (class_1799): item, count, rarity and data components; see README.md.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Item stack holding an item, count, rarity and a copied component map; a null item or a count of
 * zero or less counts as empty.
 */
public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0, class_1814.field_8906, Map.of());
    private final class_1792 item;
    private final int count;
    private final class_1814 rarity;
    private final Map<class_9331<?>, Object> components;

    public class_1799(class_1792 item, int count, class_1814 rarity, Map<class_9331<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.rarity = rarity;
        this.components = new HashMap<>(components);
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public class_1792 method_7909() {
        return item;
    }

    /** The custom name when the stack has one, else the item id's path. */
    public class_2561 method_7964() {
        if (components.get(class_9334.field_49631) instanceof class_2561 name) {
            return name;
        }
        // With no custom name the fallback is the item id's path, or "item" when unregistered, not
        // the item's translated name as in the game.
        class_2960 id = class_7923.field_41178.method_10221(item);
        return class_2561.method_43470(id == null ? "item" : id.method_12832());
    }

    public class_1799 method_7972() {
        return new class_1799(item, count, rarity, components);
    }

    /** A copy with another count. */
    public class_1799 method_46651(int newCount) {
        return new class_1799(item, newCount, rarity, components);
    }

    public static boolean method_7973(class_1799 left, class_1799 right) {
        if (left.method_7960() || right.method_7960()) {
            return left.method_7960() && right.method_7960();
        }
        return left.item == right.item && left.count == right.count && left.rarity == right.rarity
                && Objects.equals(left.components, right.components);
    }

    public boolean method_57826(class_9331<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        return (T) components.get(type);
    }

    public class_1814 method_7932() {
        return rarity;
    }
}
