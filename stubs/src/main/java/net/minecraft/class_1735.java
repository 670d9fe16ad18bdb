// Stand-in for the game's container slot (class_1735): one place in a list of stacks (chest or player inventory) and its x, y in the screen; see README.md.
package net.minecraft;

import java.util.List;

public class class_1735 {
    public final int field_7873;
    public final int field_7872;
    private final List<class_1799> stacks;
    private final int index;

    public class_1735(List<class_1799> stacks, int index, int x, int y) {
        this.stacks = stacks;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        return stacks.get(index);
    }

    public boolean method_7681() {
        return !method_7677().method_7960();
    }

    /** Puts the stack in this place; the list (the chest's or the player's) sees it at once. */
    public void method_7673(class_1799 stack) {
        stacks.set(index, stack);
    }
}
