// Stand-in for the game's container screen (class_465): menu, panel size and origin, and the methods the porter mixins target; see stubs/README.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;

    protected class_465(T menu, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = menu;
    }

    public T method_17577() {
        return field_2797;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25432() {
        super.method_25432();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_2389(graphics, partialTick, mouseX, mouseY);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        for (class_1735 slot : field_2797.field_7761) {
            method_2385(graphics, slot, mouseX, mouseY);
        }
        method_2388(graphics, mouseX, mouseY);
    }

    protected abstract void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY);

    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
    }

    protected void method_2385(class_332 graphics, class_1735 slot, int mouseX, int mouseY) {
    }

    @Override
    public boolean method_25404(class_11908 event) {
        return super.method_25404(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
        return super.method_25403(event, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        return super.method_25406(event);
    }
}
