// Stand-in for the game's container menu (class_1703): the list of slots and the stack carried by the cursor; see README.md.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    private class_1799 cursor = class_1799.field_8037;

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    /** The stack carried by the mouse. */
    public class_1799 method_34255() {
        return cursor;
    }

    public void method_34254(class_1799 stack) {
        cursor = stack;
    }
}
