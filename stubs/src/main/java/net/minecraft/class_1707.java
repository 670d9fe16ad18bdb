// Stand-in for the game's chest menu (class_1707): rows of 9 chest slots, then the 36 player slots; see stubs/README.
package net.minecraft;

import java.util.Map;

public class class_1707 extends class_1703 {
    private final int rows;

    public class_1707(int rows, class_1661 playerInventory) {
        this.rows = rows;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                field_7761.add(new class_1735(new class_1799(null, 0, class_1814.field_8906, Map.of()),
                        8 + column * 18, 18 + row * 18));
            }
        }
        int offset = (rows - 4) * 18;
        for (int index = 9; index < 36; index++) {
            field_7761.add(new class_1735(playerInventory.method_5438(index),
                    8 + (index % 9) * 18, 103 + offset + (index / 9 - 1) * 18));
        }
        for (int index = 0; index < 9; index++) {
            field_7761.add(new class_1735(playerInventory.method_5438(index), 8 + index * 18, 161 + offset));
        }
    }

    public int method_17388() {
        return rows;
    }
}
