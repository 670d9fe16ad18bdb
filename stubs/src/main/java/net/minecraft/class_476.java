// Stand-in for the game's generic chest screen (class_476): a container screen over a chest menu, drawn as a plain grey panel with slot squares; see README.md.
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        this.field_2779 = 114 + menu.method_17388() * 18;
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        method_25420(graphics, mouseX, mouseY, partialTick);
        // The game draws a chest texture instead.
        graphics.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFFC6C6C6);
        for (class_1735 slot : field_2797.field_7761) {
            int x = field_2776 + slot.field_7873;
            int y = field_2800 + slot.field_7872;
            graphics.method_25294(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
        }
    }
}
