// Stand-in for the game's screen (class_437): size, title, client, child widgets and input hooks; see README.md.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    /** Index of the child with the keyboard focus (Tab moves it, a click sets it), or -1. */
    private int focused = -1;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /**
     * Opens the screen with the client and GUI size, then builds its widgets; as Fabric does, the
     * screen's own callbacks are dropped first and AFTER_INIT fires last.
     */
    public final void method_25423(class_310 client, int width, int height) {
        ScreenEvents.resetScreen(this);
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    /** Drops the widgets and runs method_25426 again; the focus stays on the same place in the list. */
    protected void method_41843() {
        children.clear();
        method_25426();
        setFocus(focused < children.size() ? focused : -1);
    }

    private void setFocus(int index) {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).method_25365(i == index);
        }
        focused = index;
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        for (class_339 child : children) {
            child.method_25394(graphics, mouseX, mouseY, frameTime);
        }
    }

    /** Darkens what lies behind the screen. */
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Whether Escape closes the screen. */
    public boolean method_25422() {
        return true;
    }

    /** Whether the game pauses while the screen is open. */
    public boolean method_25421() {
        return true;
    }

    public boolean method_25402(class_11909 event, boolean doubleClick) {
        List<class_339> shown = List.copyOf(children);
        for (int i = 0; i < shown.size(); i++) {
            class_339 child = shown.get(i);
            if (child.method_25402(event, doubleClick)) {
                // A click that rebuilt the widgets leaves the focus on the same place in the list.
                int index = children.indexOf(child);
                setFocus(index >= 0 ? index : i < children.size() ? i : -1);
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(class_11909 event) {
        return false;
    }

    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        return false;
    }

    public void method_16014(double mouseX, double mouseY) {
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Tab moves the focus (Shift+Tab back); other keys go to the focused widget; Escape closes. */
    public boolean method_25404(class_11908 event) {
        if (event.comp_4795() == 258 && !children.isEmpty()) {
            int step = (event.comp_4797() & 1) != 0 ? -1 : 1;
            int next = focused < 0 ? (step > 0 ? 0 : children.size() - 1)
                    : Math.floorMod(focused + step, children.size());
            for (int tries = 0; tries < children.size() && !children.get(next).field_22763; tries++) {
                next = Math.floorMod(next + step, children.size());
            }
            setFocus(next);
            return true;
        }
        if (focused >= 0 && children.get(focused).method_25404(event)) {
            return true;
        }
        if (event.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_16803(class_11908 event) {
        return false;
    }

    public boolean method_25400(class_11905 event) {
        return false;
    }
}
