// Stand-in for the game's clickable widget (class_339): bounds, message, active/visible, hover; see README.md.
package net.minecraft;

public abstract class class_339 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final class_2561 message;
    private boolean hovered;
    private boolean focused;
    /** Whether the widget takes input. */
    public boolean field_22763 = true;
    /** Whether the widget is drawn. */
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget when visible, noting whether the mouse is over it. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        if (!field_22764) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        method_48579(graphics, mouseX, mouseY, frameTime);
    }

    protected abstract void method_48579(class_332 graphics, int mouseX, int mouseY, float frameTime);

    /** A left click inside an active, visible widget plays the click sound and runs method_25348. */
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (!field_22763 || !field_22764 || event.method_74245() != 0
                || event.comp_4798() < x || event.comp_4799() < y
                || event.comp_4798() >= x + width || event.comp_4799() >= y + height) {
            return false;
        }
        method_25354(class_310.method_1551().method_1483());
        method_25348(event, doubleClick);
        return true;
    }

    public void method_25348(class_11909 event, boolean doubleClick) {
    }

    public boolean method_25404(class_11908 event) {
        return false;
    }

    public void method_25354(class_1144 soundManager) {
        soundManager.method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    protected abstract void method_47399(class_6382 output);

    /** Narration is not spoken here. */
    protected void method_37021(class_6382 output) {
    }

    /** Whether the mouse is over the widget or the keyboard focus is on it (drawn the same here). */
    public boolean method_25367() {
        return hovered || focused;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_55442() {
        return x + width;
    }

    public int method_55443() {
        return y + height;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public class_2561 method_25369() {
        return message;
    }
}
