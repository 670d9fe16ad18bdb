// Stand-in for the game's chest menu (class_1707): rows of 9 chest slots, then the 36 player slots; see README.md.
package net.minecraft;

import java.util.List;

public class class_1707 extends class_1703 {
    private final int rows;

    /** The chest slots are places in chest (rows * 9 stacks), the player slots places in the inventory. */
    public class_1707(int rows, class_1661 playerInventory, List<class_1799> chest) {
        this.rows = rows;
        for (int index = 0; index < rows * 9; index++) {
            field_7761.add(new class_1735(chest, index, 8 + (index % 9) * 18, 18 + (index / 9) * 18));
        }
        int offset = (rows - 4) * 18;
        for (int index = 9; index < 36; index++) {
            field_7761.add(new class_1735(playerInventory.stacks, index,
                    8 + (index % 9) * 18, 103 + offset + (index / 9 - 1) * 18));
        }
        for (int index = 0; index < 9; index++) {
            field_7761.add(new class_1735(playerInventory.stacks, index, 8 + index * 18, 161 + offset));
        }
    }

    public int method_17388() {
        return rows;
    }
}
