/*
 * Computes the display order of bag slots and how far the bag grid can scroll. Category and Sort
 * carry the Spanish labels shown for each choice. An Entry rejects a negative slot or count and
 * counts as empty when its count is zero. order filters occupied entries by category, sorts them,
 * then appends every empty slot. It returns slot indices, and maxScrollRow turns that list's size
 * into the last scroll row a viewport allows.
 */
package es.valtetec.client;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PorterBagView {
    @Environment(EnvType.CLIENT)
    public enum Category {
        ALL("Todos"),
        WEAPONS("Armas"),
        ARMOR("Armaduras"),
        TOOLS("Herramientas"),
        UTILITIES("Utilidades"),
        CONSUMABLES("Consumibles"),
        MATERIALS("Materiales"),
        BLOCKS("Bloques"),
        OTHER("Otros");

        private final String label;
        Category(String label) { this.label = label; }
        public String label() { return label; }
    }

    @Environment(EnvType.CLIENT)
    public enum Sort {
        NONE("Sin filtro · orden original"),
        QUANTITY_ASC("Cantidad · ascendente"),
        QUANTITY_DESC("Cantidad · descendente"),
        NAME_ASC("Abecedario · A–Z"),
        NAME_DESC("Abecedario · Z–A"),
        RARITY_ASC("Rareza · ascendente"),
        RARITY_DESC("Rareza · descendente");

        private final String label;
        Sort(String label) { this.label = label; }
        public String label() { return label; }
    }

    @Environment(EnvType.CLIENT)
    public record Entry(int slot, String name, int count, int rarity, Category category) {
        public Entry {
            if (slot < 0 || count < 0) throw new IllegalArgumentException("Invalid bag entry");
        }
        public boolean occupied() {
            return count > 0;
        }
    }

    private PorterBagView() {}

    /**
     * Empty entries are never dropped by the category filter; they always trail the matches in
     * their input order. Example: slot 0 (3, WEAPONS), slot 1 (empty), slot 2 (1, ARMOR) with
     * WEAPONS and NONE gives [0, 1]; slot 2 is left out.
     */
    public static List<Integer> order(List<Entry> entries, Category category, Sort sort) {
        // With no filter and no sort, the input order is kept as is, so empty slots stay mixed in
        // among the occupied ones.
        if (category == Category.ALL && sort == Sort.NONE) {
            List<Integer> original = new ArrayList<>(entries.size());
            for (Entry entry : entries) original.add(entry.slot());
            return original;
        }
        List<Entry> visible = new ArrayList<>();
        List<Entry> empty = new ArrayList<>();
        for (Entry entry : entries) {
            if (!entry.occupied()) empty.add(entry);
            else if (category == Category.ALL || entry.category() == category) visible.add(entry);
        }
        if (sort != Sort.NONE) {
            // PRIMARY strength compares base letters only, so case and accents are ignored:
            // "Árbol" and "arbol" count as equal, and a later tie-breaker decides.
            Collator names = Collator.getInstance(new Locale("es"));
            names.setStrength(Collator.PRIMARY);
            Comparator<Entry> comparator = switch (sort) {
                case NONE -> Comparator.comparingInt(Entry::slot);
                case QUANTITY_ASC -> Comparator.comparingInt(Entry::count);
                case QUANTITY_DESC -> Comparator.comparingInt(Entry::count).reversed();
                case NAME_ASC -> (a, b) -> names.compare(a.name(), b.name());
                case NAME_DESC -> (a, b) -> names.compare(b.name(), a.name());
                case RARITY_ASC -> Comparator.comparingInt(Entry::rarity);
                case RARITY_DESC -> Comparator.comparingInt(Entry::rarity).reversed();
            };
            // Ties fall back to name and then to slot number, so equal keys still give one fixed
            // order. Example: QUANTITY_DESC with "Espada" (5, slot 4) and "arco" (5, slot 1) puts
            // "arco" first.
            visible.sort(comparator.thenComparing((a, b) -> names.compare(a.name(), b.name()))
                    .thenComparingInt(Entry::slot));
        }
        List<Integer> indices = new ArrayList<>(visible.size() + empty.size());
        for (Entry entry : visible) indices.add(entry.slot());
        for (Entry entry : empty) indices.add(entry.slot());
        return indices;
    }

    /**
     * Rows needed is a ceiling division. Example: 30 slots, 9 columns and 2 visible rows give
     * ceil(30/9) = 4 rows, so the last scroll row is 2. Zero slots give 0.
     */
    public static int maxScrollRow(int visibleSlots, int columns, int visibleRows) {
        if (columns < 1 || visibleRows < 1) throw new IllegalArgumentException("Invalid viewport");
        return Math.max(0, ((visibleSlots + columns - 1) / columns) - visibleRows);
    }
}
