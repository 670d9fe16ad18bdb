// Stand-in for the game's container slot (class_1735): its stack and its x, y in the screen; see stubs/README.
package net.minecraft;

public class class_1735 {
    public final int field_7873;
    public final int field_7872;
    private class_1799 stack;

    public class_1735(class_1799 stack, int x, int y) {
        this.stack = stack;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        return stack;
    }

    public boolean method_7681() {
        return !stack.method_7960();
    }
}
