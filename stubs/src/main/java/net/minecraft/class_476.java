// Stand-in for the game's generic chest screen (class_476): a container screen over a chest menu; see stubs/README.
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        this.field_2779 = 114 + menu.method_17388() * 18;
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
    }
}
