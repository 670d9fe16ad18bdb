/*
 * Computes the pixel geometry of the porter screen from a viewport size and a bag of one to six
 * rows of nine slots. The wide variant sets the companion, player and bag panels side by side. The
 * compact one stacks the bag above the player inventory, with a zero-sized companion panel. left
 * and top center the image in the viewport; panel, grid, tab and sort positions are small offsets
 * from there. slotPosition maps menu indices (bag first, then 36 player slots) to positions;
 * bagViewPosition places a filtered view index under a scroll row.
 */
package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PorterInventoryLayout(
        boolean wide,
        int rows,
        int imageWidth,
        int imageHeight,
        int left,
        int top,
        int companionPanelX,
        int companionPanelY,
        int companionPanelWidth,
        int companionPanelHeight,
        int playerPanelX,
        int playerPanelY,
        int playerPanelWidth,
        int playerPanelHeight,
        int bagPanelX,
        int bagPanelY,
        int bagPanelWidth,
        int bagPanelHeight,
        int bagGridX,
        int bagGridY,
        int bagColumns,
        int visibleBagRows,
        int categoryX,
        int categoryY,
        int categoryWidth,
        int sortX,
        int sortY
) {
    public static final int SERVER_COLUMNS = 9;
    public static final int SLOT_PITCH = 18;
    public static final int PLAYER_SLOT_COUNT = 36;
    /**
     * Far off-screen position returned for any bag entry outside the visible rows.
     */
    public static final SlotPosition HIDDEN = new SlotPosition(-10000, -10000);

    public static PorterInventoryLayout forViewport(int viewportWidth, int viewportHeight, int rows) {
        if (rows < 1 || rows > 6) throw new IllegalArgumentException("Unsupported porter container rows: " + rows);
        boolean wide = viewportWidth >= 636 && viewportHeight >= 308;

        if (wide) {
            int width = Math.min(750, viewportWidth - 16);
            // Companion width grows from 110 at image width 620 to 145 at 750. Example: width 700
            // gives 110 + 80*35/130 = 131.
            int companionPanelWidth = Math.max(110, Math.min(145, 110 + ((width - 620) * 35 / 130)));
            int companionPanelX = 12;
            int playerPanelX = companionPanelX + companionPanelWidth + 12;
            int playerPanelWidth = 194;
            int panelHeight = 245;
            int bagX = playerPanelX + playerPanelWidth + 13;
            int bagWidth = width - bagX - 12;
            // Columns never drop below nine. Example: viewport width 800 gives width 750,
            // companion 145, bagX 376, bagWidth 362 and (362-30)/18 = 18 columns.
            int columns = Math.max(9, (bagWidth - 30) / SLOT_PITCH);
            int minimumVisibleRows = 2;
            // Rows needed to hold every slot, clamped to 2..6. Example: six rows (54 slots) over
            // 18 columns need 3.
            int visibleRows = Math.min(6, Math.max(minimumVisibleRows, (rows * SERVER_COLUMNS + columns - 1) / columns));
            int bagHeight = 126 + 14 + visibleRows * SLOT_PITCH;
            int panelY = 43;
            // The taller of the two panel stacks sets the height. Example: 3 visible rows give a
            // bag height of 194, so the 245 px panels win and height is 300.
            int height = Math.max(panelY + panelHeight + 12, panelY + bagHeight + 12);
            int top = (viewportHeight - height) / 2;
            int left = (viewportWidth - width) / 2;
            return new PorterInventoryLayout(true, rows, width, height, left, top,
                    companionPanelX, panelY, companionPanelWidth, panelHeight,
                    playerPanelX, panelY, playerPanelWidth, panelHeight,
                    bagX, panelY, bagWidth, bagHeight,
                    bagX + 15, panelY + 118, columns, visibleRows,
                    bagX + 14, panelY + 65, bagWidth - 28, bagX + bagWidth - 130, panelY + 96);
        }

        int columns = SERVER_COLUMNS;
        // Compact mode fits rows into the height left after 214 fixed pixels. The result is at
        // least 1 and at most 4 and the bag's own row count. Example: viewport height 300 with 6
        // rows gives 86/18 = 4.
        int visibleRows = Math.min(4, Math.min(rows, Math.max(1, (viewportHeight - 214) / SLOT_PITCH)));
        int width = 24 + columns * SLOT_PITCH + 22;
        int bagHeight = 79 + visibleRows * SLOT_PITCH + 5;
        int height = 214 + visibleRows * SLOT_PITCH;
        int left = (viewportWidth - width) / 2;
        int top = (viewportHeight - height) / 2;
        // The player panel starts 7 px below the bottom of the bag panel.
        int playerY = 20 + bagHeight + 7;
        return new PorterInventoryLayout(false, rows, width, height, left, top,
                0, 0, 0, 0,
                15, playerY, columns * SLOT_PITCH + 16, 95,
                15, 20, columns * SLOT_PITCH + 16, bagHeight,
                23, 99, columns, visibleRows,
                23, 39, width - 46, 23, 79);
    }

    public int bagSlotCount() {
        return rows * SERVER_COLUMNS;
    }

    public int totalSlotCount() {
        return bagSlotCount() + PLAYER_SLOT_COUNT;
    }

    public int scrollbarX() {
        return bagGridX + bagColumns * SLOT_PITCH + (wide ? 5 : 3);
    }

    public int bagViewportHeight() {
        return visibleBagRows * SLOT_PITCH;
    }

    /**
     * Only columns and visible rows change; panel sizes, tab and sort positions stay as before.
     */
    public PorterInventoryLayout withBagViewport(int columns, int visibleRows) {
        if (columns < 1 || visibleRows < 1) throw new IllegalArgumentException("Invalid bag viewport");
        return new PorterInventoryLayout(wide, rows, imageWidth, imageHeight, left, top,
                companionPanelX, companionPanelY, companionPanelWidth, companionPanelHeight,
                playerPanelX, playerPanelY, playerPanelWidth, playerPanelHeight,
                bagPanelX, bagPanelY, bagPanelWidth, bagPanelHeight,
                bagGridX, bagGridY, columns, visibleRows, categoryX, categoryY, categoryWidth, sortX, sortY);
    }

    public SlotPosition bagViewPosition(int viewIndex, int scrollRow) {
        // Example: with 9 columns, 2 visible rows and scroll row 1, view index 12 lands at local
        // 3, i.e. (bagGridX+54, bagGridY). View index 5 gives local -4, so it returns HIDDEN.
        int local = viewIndex - scrollRow * bagColumns;
        if (local < 0 || local >= bagColumns * visibleBagRows) return HIDDEN;
        return new SlotPosition(bagGridX + (local % bagColumns) * SLOT_PITCH,
                bagGridY + (local / bagColumns) * SLOT_PITCH);
    }

    public SlotPosition slotPosition(int index) {
        if (index < 0 || index >= totalSlotCount()) throw new IndexOutOfBoundsException("Porter slot index: " + index);
        // Bag slots are placed as if unscrolled, so any slot past the visible rows comes back
        // HIDDEN.
        if (index < bagSlotCount()) return bagViewPosition(index, 0);

        int playerIndex = index - bagSlotCount();
        int x = playerPanelX + (wide ? 16 : 8);
        int y = playerPanelY + (wide ? 90 : 17);
        // The first 27 player slots fill three rows of nine. The last nine sit on their own row at
        // a fixed offset.
        if (playerIndex < 27) {
            return new SlotPosition(x + (playerIndex % 9) * SLOT_PITCH, y + (playerIndex / 9) * SLOT_PITCH);
        }
        return new SlotPosition(x + (playerIndex - 27) * SLOT_PITCH, playerPanelY + (wide ? 178 : 73));
    }

    @Environment(EnvType.CLIENT)
    public record SlotPosition(int x, int y) {}
}
