// Stand-in for the game's container screen (class_465): menu, panel size and origin, slots drawn at their places, clicks that move stacks, and the methods the porter mixins target; see README.md.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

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

    /** Closing puts the carried stack back into the first free slot, player slots first (the game's server would). */
    @Override
    public void method_25432() {
        super.method_25432();
        class_1799 carried = field_2797.method_34255();
        List<class_1735> slots = field_2797.field_7761;
        // With no free slot the stack stays on the cursor; the game's server would drop it
        // instead.
        for (int i = 0; i < slots.size() && !carried.method_7960(); i++) {
            class_1735 slot = slots.get(slots.size() - 1 - i);
            if (!slot.method_7681()) {
                slot.method_7673(carried);
                field_2797.method_34254(class_1799.field_8037);
                carried = class_1799.field_8037;
            }
        }
    }

    /** Background, widgets, the slots' stacks, labels, then the hovered slot's highlight and tooltip and the carried stack. */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_2389(graphics, partialTick, mouseX, mouseY);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        for (class_1735 slot : field_2797.field_7761) {
            method_2385(graphics, slot, mouseX, mouseY);
        }
        method_2388(graphics, mouseX, mouseY);
        class_1735 hovered = slotAt(mouseX, mouseY);
        class_1799 carried = field_2797.method_34255();
        if (hovered != null) {
            int x = field_2776 + hovered.field_7873;
            int y = field_2800 + hovered.field_7872;
            graphics.method_25294(x, y, x + 16, y + 16, 0x80FFFFFF);
            if (hovered.method_7681() && carried.method_7960()) {
                drawTooltip(graphics, hovered.method_7677(), mouseX, mouseY);
            }
        }
        graphics.method_51427(carried, mouseX - 8, mouseY - 8);
        graphics.method_51431(field_22793, carried, mouseX - 8, mouseY - 8);
    }

    /** The stack's name, then its lore lines, in a dark box beside the mouse, kept on screen. */
    private void drawTooltip(class_332 graphics, class_1799 stack, int mouseX, int mouseY) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(stack.method_7964());
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (lore != null) {
            lines.addAll(lore.comp_2400());
        }
        int width = 0;
        for (class_2561 line : lines) {
            width = Math.max(width, field_22793.method_27525(line));
        }
        int height = lines.size() * 10 + 4;
        int x = Math.min(mouseX + 12, field_22789 - width - 8);
        int y = Math.max(2, Math.min(mouseY - 12, field_22790 - height - 2));
        graphics.method_25294(x - 3, y - 3, x + width + 3, y + height - 1, 0xF0100010);
        graphics.method_73198(x - 3, y - 3, width + 6, height + 2, 0xFF5000A0);
        for (int i = 0; i < lines.size(); i++) {
            graphics.method_51439(field_22793, lines.get(i), x, y + i * 10, i == 0 ? 0xFFFFFFFF : 0xFFA8A8A8, true);
        }
    }

    protected abstract void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY);

    /** The title at the panel's top left. */
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_51439(field_22793, field_22785, field_2776 + 8, field_2800 + 6, 0xFF404040, false);
    }

    /** The slot's stack and count, at the slot's place from the panel's origin. */
    protected void method_2385(class_332 graphics, class_1735 slot, int mouseX, int mouseY) {
        graphics.method_51427(slot.method_7677(), field_2776 + slot.field_7873, field_2800 + slot.field_7872);
        graphics.method_51431(field_22793, slot.method_7677(), field_2776 + slot.field_7873, field_2800 + slot.field_7872);
    }

    /** The slot under the point (its 16 x 16 square and a pixel around it), or null. */
    private class_1735 slotAt(double x, double y) {
        for (class_1735 slot : field_2797.field_7761) {
            int left = field_2776 + slot.field_7873;
            int top = field_2800 + slot.field_7872;
            if (x >= left - 1 && x < left + 17 && y >= top - 1 && y < top + 17) {
                return slot;
            }
        }
        return null;
    }

    /** Escape (in class_437) and the inventory key close the screen. */
    @Override
    public boolean method_25404(class_11908 event) {
        if (super.method_25404(event)) {
            return true;
        }
        if (field_22787.field_1690.field_1822.method_1417(event)) {
            method_25419();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * A click on a slot moves stacks between it and the cursor. Left: take the stack, put the
     * carried one, merge equal ones (up to 64) or swap. Right: take half, or put one.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (super.method_25402(event, doubleClick)) {
            return true;
        }
        class_1735 slot = slotAt(event.comp_4798(), event.comp_4799());
        int button = event.method_74245();
        // Only left and right clicks act here; the game also handles shift-click, middle-click and
        // drag-spreading.
        if (slot == null || button > 1) {
            return false;
        }
        class_1799 held = slot.method_7677();
        class_1799 carried = field_2797.method_34255();
        boolean same = !held.method_7960() && !carried.method_7960() && held.method_7909() == carried.method_7909()
                && class_1799.method_7973(held.method_46651(1), carried.method_46651(1));
        if (button == 1 && carried.method_7960()) {
            int taken = (held.method_7947() + 1) / 2;
            field_2797.method_34254(held.method_46651(taken));
            slot.method_7673(held.method_46651(held.method_7947() - taken));
        } else if (button == 1 && (held.method_7960() || same)) {
            // Every item caps at 64 here; the game uses each item's own maximum stack size.
            if (held.method_7947() < 64) {
                slot.method_7673(carried.method_46651(held.method_7947() + 1));
                field_2797.method_34254(carried.method_46651(carried.method_7947() - 1));
            }
        } else if (same) {
            int total = held.method_7947() + carried.method_7947();
            slot.method_7673(carried.method_46651(Math.min(64, total)));
            field_2797.method_34254(carried.method_46651(total - Math.min(64, total)));
        } else if (button == 0) {
            slot.method_7673(carried);
            field_2797.method_34254(held);
        }
        return true;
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
