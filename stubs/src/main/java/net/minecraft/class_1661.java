// Stand-in for the game's player inventory (class_1661): 36 stacks and the selected hotbar slot; see README.md.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class class_1661 {
    public final List<class_1799> stacks = new ArrayList<>();
    public int selected;

    public class_1661() {
        for (int index = 0; index < 36; index++) {
            stacks.add(new class_1799(null, 0, class_1814.field_8906, Map.of()));
        }
    }

    public int method_67532() {
        return selected;
    }

    public class_1799 method_5438(int slot) {
        return stacks.get(slot);
    }
}
