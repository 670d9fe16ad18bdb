/*
 * Holds the client-side filter, sort and scroll state of the porter bag view and caches the
 * ordering derived from it. refresh compares the menu's bag stacks with a stored snapshot. Only
 * when something differs does it rebuild the entries (name, count, rarity and category per slot)
 * and recompute visible through PorterBagView.order. setCategory and setSort recompute visible
 * from the cached entries and reset scrolling. entries start empty, so until refresh has run the
 * view is empty.
 */
package es.valtetec.client;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1707;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class PorterInventoryViewState {
    private PorterBagView.Category category = PorterBagView.Category.ALL;
    private PorterBagView.Sort sort = PorterBagView.Sort.NONE;
    private int scrollRow;
    private boolean sortOpen;
    private boolean draggingScrollbar;
    private List<class_1799> snapshot = List.of();
    private List<PorterBagView.Entry> entries = List.of();
    private List<Integer> visible = List.of();

    public PorterBagView.Category category() { return category; }
    public PorterBagView.Sort sort() { return sort; }
    public int scrollRow() { return scrollRow; }
    public boolean sortOpen() { return sortOpen; }
    public boolean draggingScrollbar() { return draggingScrollbar; }
    public List<Integer> visible() { return visible; }
    /**
     * The ordinal is the tab index that PorterInventoryControls.category expects as expanded.
     */
    public int expandedCategory() { return category.ordinal(); }
    public void setDraggingScrollbar(boolean value) { draggingScrollbar = value; }
    public void setSortOpen(boolean value) { sortOpen = value; }

    public void setCategory(PorterBagView.Category value) {
        category = value;
        scrollRow = 0;
        visible = PorterBagView.order(entries, category, sort);
    }

    public void setSort(PorterBagView.Sort value) {
        sort = value;
        // Picking a sort also closes the dropdown.
        sortOpen = false;
        scrollRow = 0;
        visible = PorterBagView.order(entries, category, sort);
    }

    public void refresh(class_1707 menu, PorterInventoryLayout layout) {
        int count = layout.bagSlotCount();
        // A size mismatch, as on the first call or after the row count changes, forces a rebuild
        // without comparing stacks.
        boolean changed = snapshot.size() != count;
        if (!changed) {
            for (int index = 0; index < count; index++) {
                if (!class_1799.method_7973(snapshot.get(index), menu.method_7611(index).method_7677())) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            List<class_1799> newSnapshot = new ArrayList<>(count);
            List<PorterBagView.Entry> newEntries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                class_1799 stack = menu.method_7611(index).method_7677();
                newSnapshot.add(stack.method_7972());
                // Empty stacks get a blank name and count 0. That makes them unoccupied, so
                // filtered views put them last.
                newEntries.add(new PorterBagView.Entry(index,
                        stack.method_7960() ? "" : stack.method_7964().getString(),
                        stack.method_7960() ? 0 : stack.method_7947(), rarity(stack), category(stack)));
            }
            snapshot = newSnapshot;
            entries = newEntries;
            visible = PorterBagView.order(entries, category, sort);
        }
        // visible may have shrunk, so the kept scroll row is pulled back within the new maximum.
        scrollRow = Math.min(scrollRow, maxScroll(layout));
    }

    public int maxScroll(PorterInventoryLayout layout) {
        return PorterBagView.maxScrollRow(visible.size(), layout.bagColumns(), layout.visibleBagRows());
    }

    public void scrollBy(int rows, PorterInventoryLayout layout) {
        scrollRow = Math.max(0, Math.min(maxScroll(layout), scrollRow + rows));
    }

    /**
     * The fraction is clamped to [0, 1] and rounded. Example: maxScroll 4 and fraction 0.6 give
     * round(2.4) = 2.
     */
    public void scrollToFraction(double fraction, PorterInventoryLayout layout) {
        scrollRow = Math.max(0, Math.min(maxScroll(layout),
                (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * maxScroll(layout))));
    }

    /**
     * Lore markers win over item ids and are checked in a fixed priority. The space padding makes
     * them match whole words only: " ARMA " matches "ARMA LEGENDARIA" but not "ARMADURA".
     */
    private static PorterBagView.Category category(class_1799 stack) {
        if (stack.method_7960()) return PorterBagView.Category.OTHER;
        String lore = finalLoreLine(stack);
        if (lore.contains(" ARMA ")) return PorterBagView.Category.WEAPONS;
        if (lore.contains(" ARMADURA ")) return PorterBagView.Category.ARMOR;
        if (lore.contains(" HERRAMIENTA ")) return PorterBagView.Category.TOOLS;
        if (lore.contains(" ACCESORIO ")) return PorterBagView.Category.UTILITIES;
        if (lore.contains(" CONSUMIBLE ")) return PorterBagView.Category.CONSUMABLES;
        if (lore.contains(" DROPEABLE ")) return PorterBagView.Category.MATERIALS;

        // Suffix groups are tested in order, so an id is placed by the first group that matches.
        // An id containing "potion" counts as consumable before the utility suffixes are tried.
        String id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        if (endsAny(id, "_sword", "bow", "crossbow", "trident", "mace", "spear")) return PorterBagView.Category.WEAPONS;
        if (endsAny(id, "_helmet", "_chestplate", "_leggings", "_boots", "shield", "elytra")) return PorterBagView.Category.ARMOR;
        if (endsAny(id, "_pickaxe", "_axe", "_shovel", "_hoe", "shears", "fishing_rod", "brush", "flint_and_steel")) return PorterBagView.Category.TOOLS;
        if (stack.method_57826(class_9334.field_50075) || stack.method_57826(class_9334.field_53964) || id.contains("potion")) return PorterBagView.Category.CONSUMABLES;
        if (endsAny(id, "compass", "clock", "map", "lead", "bucket", "ender_pearl", "spyglass", "name_tag")) return PorterBagView.Category.UTILITIES;
        if (endsAny(id, "_ingot", "_nugget", "_shard", "_crystal", "_gem", "_dust", "_ore", "bone", "string", "leather", "stick", "flint", "rotten_flesh", "paper")) return PorterBagView.Category.MATERIALS;
        if (stack.method_7909() instanceof class_1747) return PorterBagView.Category.BLOCKS;
        return PorterBagView.Category.OTHER;
    }

    /**
     * The trimmed last lore line must start with a label followed by a space, so a bare "RARO"
     * falls through to the ordinal fallback. Stripped accents let "MÍTICO" match "MITICO".
     */
    private static int rarity(class_1799 stack) {
        if (stack.method_7960()) return 0;
        String lore = finalLoreLine(stack).trim();
        String[] labels = {"DIVINO", "MITICO", "LEGENDARIO", "EPICO", "RARO", "POCO COMUN", "COMUN"};
        int[] values = {6, 5, 4, 3, 2, 1, 0};
        for (int index = 0; index < labels.length; index++) {
            if (lore.startsWith(labels[index] + " ")) return values[index];
        }
        return stack.method_7932().ordinal();
    }

    private static String finalLoreLine(class_1799 stack) {
        class_9290 lore = stack.method_58694(class_9334.field_49632);
        if (lore == null || lore.comp_2400().isEmpty()) return "";
        // Only the last lore line counts. It is upper-cased, decomposed and stripped of combining
        // marks ("Épico" becomes "EPICO"), then padded with a space on each side.
        String value = lore.comp_2400().getLast().getString().toUpperCase(Locale.ROOT);
        return " " + Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "") + " ";
    }

    private static boolean endsAny(String id, String... endings) {
        for (String ending : endings) if (id.endsWith(ending)) return true;
        return false;
    }
}
