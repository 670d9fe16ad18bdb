/*
 * Builds hit rectangles for the porter screen's clickable controls from a PorterInventoryLayout:
 * category tabs, the sort button and its dropdown options, and the bag scrollbar. Rect.contains
 * uses half-open bounds, so two rectangles that touch never both claim the same pixel.
 */
package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PorterInventoryControls {
    private PorterInventoryControls() {}

    @Environment(EnvType.CLIENT)
    public record Rect(int x, int y, int width, int height) {
        public boolean contains(int px, int py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * Wide layouts put all nine tabs on one row. The expanded tab is 100 px wide when
     * categoryWidth is at least 300, otherwise 74. The other eight share what remains, with 3 px
     * gaps. Example: categoryWidth 300 gives collapsed (300-100-24)/8 = 22; index 3 with expanded
     * 1 sits at categoryX+153.
     */
    public static Rect category(PorterInventoryLayout layout, int expanded, int index) {
        if (index < 0 || index >= PorterBagView.Category.values().length) {
            throw new IndexOutOfBoundsException("Category " + index);
        }
        if (layout.wide()) {
            int open = layout.categoryWidth() >= 300 ? 100 : 74;
            int gap = 3;
            int collapsed = (layout.categoryWidth() - open - gap * 8) / 8;
            int x = layout.categoryX() + index * (collapsed + gap);
            if (index > expanded) x += open - collapsed;
            return new Rect(x, layout.categoryY(), index == expanded ? open : collapsed, 22);
        }
        // Narrow layouts use two rows, five tabs then four. Only the row holding the expanded tab
        // gives it 70 px. Example: categoryWidth 162 gives collapsed (162-70-12)/4 = 20 in that
        // row and (162-9)/4 = 38 in the other.
        int row = index < 5 ? 0 : 1;
        int first = row == 0 ? 0 : 5;
        int count = row == 0 ? 5 : 4;
        int local = index - first;
        boolean expandedInRow = expanded >= first && expanded < first + count;
        int gap = 3;
        int collapsed = expandedInRow
                ? (layout.categoryWidth() - 70 - gap * (count - 1)) / (count - 1)
                : (layout.categoryWidth() - gap * (count - 1)) / count;
        int x = layout.categoryX() + local * (collapsed + gap);
        if (expandedInRow && index > expanded) x += 70 - collapsed;
        int y = layout.categoryY() + row * 19;
        return new Rect(x, y, expandedInRow && index == expanded ? 70 : collapsed, 17);
    }

    public static Rect sortButton(PorterInventoryLayout layout) {
        return new Rect(layout.sortX(), layout.sortY(), layout.wide() ? 116 : 162, layout.wide() ? 19 : 16);
    }

    public static Rect sortOption(PorterInventoryLayout layout, int index) {
        Rect button = sortButton(layout);
        // Options stack straight below the button, 17 px apart, at the button's width.
        return new Rect(button.x(), button.y() + button.height() + index * 17, button.width(), 17);
    }

    public static Rect scrollbar(PorterInventoryLayout layout) {
        // A 4 px strip spanning exactly the visible grid rows.
        return new Rect(layout.scrollbarX(), layout.bagGridY(), 4, layout.bagViewportHeight());
    }
}
