/*
 * Draws a custom HUD when ValtetecClient.isValtetecModeActive() is true: a contracts panel in the
 * top-left and a scaled textured bar with health, mana, a level gem and nine hotbar slots. It also
 * hides or moves vanilla HUD elements in that mode. register wraps each vanilla element so it
 * renders unchanged while the mode is off, and is skipped or drawn under a vertical shift while it
 * is on. The custom element, render, takes one ValtetecHudState snapshot per frame and hands it to
 * renderQuests and renderActionBar. verticalLayout scales the 3960×1088 source artwork to a width
 * of at most 220 pixels and feeds HudVerticalLayout, so the bar, the slots and the moved item name
 * and info bar share one set of positions.
 */
package es.valtetec.client;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Holds no mutable state of its own; each frame reads its data from ValtetecHudState and
 * ValtetecClient.
 */
@Environment(EnvType.CLIENT)
public final class ValtetecHudRenderer {

    private ValtetecHudRenderer() {
    }

    /**
     * Each replaced element keeps a reference to the original, so switching the mode off restores
     * vanilla drawing without registering anything again. Status effects, scoreboard, hotbar,
     * armor, health, food, air and experience level are hidden in the mode, while the info bar and
     * the held item name are moved. The custom HUD is attached ahead of the chat element in the
     * draw order.
     */
    public static void register() {
        suppressVanillaInsideValtetec(VanillaHudElements.STATUS_EFFECTS);
        suppressVanillaInsideValtetec(VanillaHudElements.SCOREBOARD);
        suppressVanillaInsideValtetec(VanillaHudElements.HOTBAR);
        suppressVanillaInsideValtetec(VanillaHudElements.ARMOR_BAR);
        suppressVanillaInsideValtetec(VanillaHudElements.HEALTH_BAR);
        suppressVanillaInsideValtetec(VanillaHudElements.FOOD_BAR);
        suppressVanillaInsideValtetec(VanillaHudElements.AIR_BAR);
        relocateInfoBarInsideValtetec();
        suppressVanillaInsideValtetec(VanillaHudElements.EXPERIENCE_LEVEL);
        relocateHeldItemTooltipInsideValtetec();
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, HUD_ID, ValtetecHudRenderer::render);
    }

    /**
     * The mode flag is read on every render call, so a toggle takes effect on the next frame
     * without touching the registry.
     */
    private static void suppressVanillaInsideValtetec(class_2960 identifier) {
        HudElementRegistry.replaceElement(identifier, vanilla -> (graphics, deltaTracker) -> {
            if (!ValtetecClient.isValtetecModeActive()) {
                vanilla.render(graphics, deltaTracker);
            }
        });
    }

    /**
     * Keeps the vanilla held item name but shifts it vertically so it lands at layout.itemNameY()
     * instead of its usual spot.
     */
    private static void relocateHeldItemTooltipInsideValtetec() {
        HudElementRegistry.replaceElement(VanillaHudElements.HELD_ITEM_TOOLTIP, vanilla -> (graphics, deltaTracker) -> {
            if (!ValtetecClient.isValtetecModeActive()) {
                vanilla.render(graphics, deltaTracker);
                return;
            }

            class_310 client = class_310.method_1551();
            HudVerticalLayout.Layout layout = verticalLayout(graphics, client);
            // Estimates where vanilla draws the name: 59 pixels above the bottom, plus 14 when
            // field_1761 is set and its method_2908 returns false. At height 270 the base is 211,
            // and 225 with the adjustment.
            int vanillaY = graphics.method_51443() - VANILLA_ITEM_NAME_BOTTOM_OFFSET;
            if (client.field_1761 != null && !client.field_1761.method_2908()) {
                vanillaY += VANILLA_ITEM_NAME_NO_STATUS_BARS_ADJUSTMENT;
            }
            // Translating by target minus vanilla position moves the whole vanilla drawing; with
            // an itemNameY of 200 and a vanillaY of 211, the name is drawn 11 pixels higher.
            renderTranslated(graphics, 0, layout.itemNameY() - vanillaY,
                    () -> vanilla.render(graphics, deltaTracker));
        });
    }

    /**
     * Uses the same shift for the info bar, taking its background top as 29 pixels above the
     * bottom and moving it to locatorBackgroundY from the layout.
     */
    private static void relocateInfoBarInsideValtetec() {
        HudElementRegistry.replaceElement(VanillaHudElements.INFO_BAR, vanilla -> (graphics, deltaTracker) -> {
            if (!ValtetecClient.isValtetecModeActive()) {
                vanilla.render(graphics, deltaTracker);
                return;
            }

            int vanillaY = graphics.method_51443() - VANILLA_LOCATOR_BACKGROUND_BOTTOM_OFFSET;
            renderTranslated(graphics, 0, relocatedLocatorTop(graphics) - vanillaY,
                    () -> vanilla.render(graphics, deltaTracker));
        });
    }

    /**
     * Recomputes the layout from the current graphics and client on each call, giving the same top
     * that the relocated info bar uses.
     */
    public static int relocatedLocatorTop(class_332 graphics) {
        return verticalLayout(graphics, class_310.method_1551()).locatorBackgroundY();
    }

    /**
     * The push and pop keep the translation from reaching later HUD elements, and the finally
     * block pops even when the wrapped renderer throws.
     */
    private static void renderTranslated(class_332 graphics, int x, int y, Runnable renderer) {
        graphics.method_51448().pushMatrix();
        try {
            graphics.method_51448().translate(x, y);
            renderer.run();
        } finally {
            graphics.method_51448().popMatrix();
        }
    }

    /**
     * Both the relocations and the action bar use this, so they agree on positions. At width 480:
     * hudWidth 220, scale 220/3960 ≈ 0.0556, hudHeight round(60.4) = 60, slot centre offset
     * round(45.7) = 46, selected box round(24.4) = 24, plus the font's field_2000 value.
     */
    private static HudVerticalLayout.Layout verticalLayout(class_332 graphics, class_310 client) {
        int hudWidth = Math.min(220, graphics.method_51421() - 8);
        double scale = hudWidth / (double) HOTBAR_TEXTURE_WIDTH;
        int hudHeight = (int) Math.round(HOTBAR_TEXTURE_HEIGHT * scale);
        int screenHeight = graphics.method_51443();
        int slotCenterOffset = scaled(SLOT_CENTER_Y, scale);
        int selectedSlotBoxSize = scaled(SELECTED_SLOT_BOX_SIZE, scale);
        return HudVerticalLayout.calculate(screenHeight, hudHeight, slotCenterOffset, selectedSlotBoxSize,
                client.field_1772.field_2000);
    }

    /**
     * The early return lets both panels dereference field_1724, which renderActionBar does to
     * reach the inventory. One snapshot is taken so both panels draw from the same state within a
     * frame.
     */
    private static void render(class_332 graphics, class_9779 deltaTracker) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null
                || client.field_1755 != null
                || client.field_1690.field_1842
                || client.field_1724.method_7325()
                || !ValtetecClient.isValtetecModeActive()) {
            return;
        }

        ValtetecHudState.Snapshot data = ValtetecHudState.snapshot();
        renderQuests(graphics, client, data);
        renderActionBar(graphics, client, data);
    }

    /**
     * Panel width is a quarter of the graphics width clamped to 190..244. It shows at most two
     * rows when the screen is under 420 pixels tall and three otherwise. Height is a 29-pixel
     * header plus 39 per row plus 12 for the overflow line, so five quests on a short screen give
     * 29 + 78 + 12 = 119. An empty list still reserves one row (68 pixels) for the placeholder
     * text.
     */
    private static void renderQuests(class_332 graphics, class_310 client, ValtetecHudState.Snapshot data) {
        int screenHeight = graphics.method_51443();
        int width = Math.max(190, Math.min(244, graphics.method_51421() / 4));
        List<ValtetecHudState.Quest> quests = data.activeQuests();
        int maximumVisible = screenHeight < 420 ? 2 : 3;
        int visible = Math.min(maximumVisible, quests.size());
        int contentRows = Math.max(1, visible);
        int panelHeight = 29 + contentRows * 39 + (quests.size() > visible ? 12 : 0);
        int x = 10;
        int y = 10;

        ornatePanel(graphics, x, y, width, panelHeight);
        graphics.method_25294(x + 1, y + 1, x + 4, y + panelHeight - 1, GOLD);
        drawText(graphics, client.field_1772, "CONTRATOS ACTIVOS", x + 12, y + 8, GOLD, true);
        // The count is right-aligned by measuring it with the same font styling that draws it.
        drawText(graphics, client.field_1772, quests.size() + " EN CURSO", x + width - 10 - textWidth(client.field_1772, quests.size() + " EN CURSO"), y + 8, MUTED, false);
        graphics.method_25294(x + 11, y + 22, x + width - 10, y + 23, GOLD_SOFT);

        if (quests.isEmpty()) {
            drawText(graphics, client.field_1772, "No hay misiones aceptadas", x + 13, y + 37, TEXT, true);
            drawText(graphics, client.field_1772, "Abre el menú para aceptar un contrato.", x + 13, y + 49, MUTED, false);
            return;
        }

        for (int index = 0; index < visible; index++) {
            ValtetecHudState.Quest quest = quests.get(index);
            // Rows start 28 pixels below the panel top and step by 39, leaving 4 pixels between
            // the 35-pixel row boxes.
            int rowY = y + 28 + index * 39;
            boolean tracked = quest.tracked();
            graphics.method_25294(x + 9, rowY, x + width - 8, rowY + 35, tracked ? 0xD3163341 : PANEL_SOFT);
            graphics.method_25294(x + 9, rowY, x + 11, rowY + 35, tracked ? MANA : GOLD_SOFT);

            String category = categoryName(quest.category());
            drawText(graphics, client.field_1772, category, x + 16, rowY + 5, tracked ? MANA : GOLD, false);
            // Titles are inset by 42 pixels and objectives by 75, so the objective leaves room for
            // the route label drawn at the right edge of tracked rows.
            String title = fit(client.field_1772, quest.title(), width - 42);
            drawText(graphics, client.field_1772, title, x + 16, rowY + 15, TEXT, true);
            String detail = fit(client.field_1772, quest.objective(), width - 75);
            drawText(graphics, client.field_1772, detail, x + 16, rowY + 25, MUTED, false);

            // Only tracked rows show a route, and routeIndicator reads ValtetecClient's current
            // tracked quest rather than this row's data.
            if (tracked) {
                RouteIndicator route = routeIndicator(client);
                drawText(graphics, client.field_1772, route.label(), x + width - 13 - textWidth(client.field_1772, route.label()), rowY + 25, 0xFFE7CD87, true);
            }
        }

        // Quests past the visible limit are only counted: 5 quests with 2 visible give "+ 3
        // contratos más en el menú".
        if (quests.size() > visible) {
            String extra = "+ " + (quests.size() - visible) + " contratos más en el menú";
            drawText(graphics, client.field_1772, extra, x + 13, y + panelHeight - 10, MUTED, false);
        }
    }

    /**
     * Draws back to front: slot backgrounds, frame, health, overflow health, mana, level gem,
     * numbers, selected-slot corners, then items, so later layers cover earlier ones. hudX centres
     * the artwork by subtracting its scaled centre of 1980 source pixels from half the graphics
     * width.
     */
    private static void renderActionBar(class_332 graphics, class_310 client, ValtetecHudState.Snapshot data) {
        int centerX = graphics.method_51421() / 2;
        int hudWidth = Math.min(220, graphics.method_51421() - 8);
        double scale = hudWidth / (double) HOTBAR_TEXTURE_WIDTH;
        int hudHeight = (int) Math.round(HOTBAR_TEXTURE_HEIGHT * scale);
        int hudX = centerX - scaled(HUD_CENTER_X, scale);
        HudVerticalLayout.Layout vertical = verticalLayout(graphics, client);
        int hudY = vertical.hudY();
        // The selected index goes straight into SLOT_CENTERS_X, so it must lie in 0..8.
        int selected = client.field_1724.method_31548().method_67532();
        int slotCenterY = vertical.slotCenterY();

        for (int slot = 0; slot < 9; slot++) {
            int slotCenterX = hudX + scaled(SLOT_CENTERS_X[slot], scale);
            drawSlotBackground(graphics, slotCenterX, slotCenterY);
        }

        // Health is floored at 0 and max health at 1, so the ratio never divides by zero and never
        // goes negative.
        int health = Math.max(0, data.health());
        int maxHealth = Math.max(1, data.maxHealth());
        drawHudLayer(graphics, HUD_FRAME_TEXTURE, hudX, hudY, hudWidth, hudHeight);
        double healthRatio = health / (double) maxHealth;
        // Health empties toward the right end: 10 of 20 gives a ratio of 0.5 over a span of 1430,
        // so the visible source range starts at 1765 - 715 = 1050.
        int visibleHealthStart = HEALTH_END_X - (int) Math.round((HEALTH_END_X - HEALTH_START_X) * clamp01(healthRatio));
        drawClippedHudLayer(graphics, HEALTH_TEXTURE, hudX, hudY, hudWidth, hudHeight, visibleHealthStart, HEALTH_END_X, scale);
        // Health above the maximum draws a second layer over the same range. 30 of 20 gives an
        // overflow of 10 and a ratio of 0.5, which also starts at 1050; clamp01 caps anything past
        // twice the maximum.
        int overflowHealth = Math.max(0, health - maxHealth);
        double overflowRatio = overflowHealth / (double) maxHealth;
        int visibleOverflowStart = HEALTH_END_X - (int) Math.round((HEALTH_END_X - HEALTH_START_X) * clamp01(overflowRatio));
        drawClippedHudLayer(graphics, HEALTH_OVERFLOW_TEXTURE, hudX, hudY, hudWidth, hudHeight, visibleOverflowStart, HEALTH_END_X, scale);
        // Mana fills from the left instead: half of the 1435-pixel span rounds to 718, ending the
        // visible range at 2908.
        double manaRatio = data.mana() / (double) Math.max(1, data.maxMana());
        int visibleManaEnd = MANA_START_X + (int) Math.round((MANA_END_X - MANA_START_X) * clamp01(manaRatio));
        drawClippedHudLayer(graphics, MANA_TEXTURE, hudX, hudY, hudWidth, hudHeight, MANA_START_X, visibleManaEnd, scale);

        // Level 1 maps to the first gem. Levels below 1 also use the first gem, and levels above 7
        // reuse the last one.
        int levelIndex = Math.max(0, Math.min(LEVEL_GEMS.length - 1, data.level() - 1));
        class_2960 gemTexture = LEVEL_GEMS[levelIndex];
        // The gem box is at least one pixel, so a tiny scale still draws it, and it is centred on
        // the scaled gem centre.
        int gemSize = Math.max(1, scaled(GEM_BOX_SIZE, scale));
        int gemX = hudX + scaled(GEM_CENTER_X, scale) - gemSize / 2;
        int gemY = hudY + scaled(GEM_CENTER_Y, scale) - gemSize / 2;
        graphics.method_25302(class_10799.field_56883, gemTexture, gemX, gemY, 0.0F, 0.0F, gemSize, gemSize,
                GEM_TEXTURE_SIZE, GEM_TEXTURE_SIZE, GEM_TEXTURE_SIZE, GEM_TEXTURE_SIZE);

        String healthValue = health + " / " + maxHealth;
        // The printed mana uses the same floors as the ratio's denominator, but the bar uses raw
        // mana, which clamp01 holds at zero when it is negative.
        String manaValue = Math.max(0, data.mana()) + " / " + Math.max(1, data.maxMana());
        // Subtracting half the font's field_2000 centres the text line vertically on the resource
        // row.
        int resourceTextY = hudY + scaled(RESOURCE_TEXT_CENTER_Y, scale) - client.field_1772.field_2000 / 2;
        drawCenteredText(graphics, client.field_1772, healthValue, hudX + scaled(HEALTH_TEXT_CENTER_X, scale), resourceTextY, 0xFFFFFFFF);
        drawCenteredText(graphics, client.field_1772, manaValue, hudX + scaled(MANA_TEXT_CENTER_X, scale), resourceTextY, 0xFFFFFFFF);

        int selectedSlotCenterX = hudX + scaled(SLOT_CENTERS_X[selected], scale);
        drawSelectedSlotCorners(graphics, selectedSlotCenterX, slotCenterY, scale);

        // Items are drawn last so they sit over the frame and the selected-slot corners; stacks
        // for which method_7960 returns true are skipped.
        for (int slot = 0; slot < 9; slot++) {
            int slotCenterX = hudX + scaled(SLOT_CENTERS_X[slot], scale);
            class_1799 stack = client.field_1724.method_31548().method_5438(slot);
            if (!stack.method_7960()) {
                renderScaledItem(graphics, client, stack, slotCenterX, slotCenterY);
            }
        }
    }

    /**
     * Moves the origin to the slot centre and scales by 1.22. Drawing the 16-pixel item at -8,-8
     * keeps it centred, about 19.5 pixels wide, and the pop stops the scale from affecting later
     * drawing.
     */
    private static void renderScaledItem(class_332 graphics, class_310 client, class_1799 stack, int centerX, int centerY) {
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(centerX, centerY);
        graphics.method_51448().scale(ITEM_SCALE, ITEM_SCALE);
        graphics.method_51427(stack, -8, -8);
        graphics.method_51431(client.field_1772, stack, -8, -8);
        graphics.method_51448().popMatrix();
    }

    /**
     * The whole 440×121 runtime texture is stretched over the HUD rectangle. Positions within a
     * layer therefore follow the 3960-wide source coordinates times scale, whatever the file's own
     * pixel size.
     */
    private static void drawHudLayer(class_332 graphics, class_2960 texture, int x, int y, int width, int height) {
        graphics.method_25302(class_10799.field_56883, texture, x, y, 0.0F, 0.0F, width, height,
                RUNTIME_TEXTURE_WIDTH, RUNTIME_TEXTURE_HEIGHT, RUNTIME_TEXTURE_WIDTH, RUNTIME_TEXTURE_HEIGHT);
    }

    /**
     * Draws a full layer but keeps only the columns between two source X positions. An empty or
     * reversed range draws nothing, as does one that collapses after scaling. The left edge is
     * floored and the right ceiled, so 1050 to 1765 at scale 0.0556 gives hudX+58 to hudX+99.
     */
    private static void drawClippedHudLayer(class_332 graphics, class_2960 texture, int hudX, int hudY, int hudWidth, int hudHeight,
            int sourceStartX, int sourceEndX, double scale) {
        if (sourceEndX <= sourceStartX) {
            return;
        }

        int clipLeft = hudX + (int) Math.floor(sourceStartX * scale);
        int clipRight = hudX + (int) Math.ceil(sourceEndX * scale);
        if (clipRight <= clipLeft) {
            return;
        }

        // The layer is drawn between method_44379, given the clip rectangle over the full HUD
        // height, and method_44380.
        graphics.method_44379(clipLeft, hudY, clipRight, hudY + hudHeight);
        drawHudLayer(graphics, texture, hudX, hudY, hudWidth, hudHeight);
        graphics.method_44380();
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * A fixed 20-pixel square that does not scale with the HUD.
     */
    private static void drawSlotBackground(class_332 graphics, int centerX, int centerY) {
        graphics.method_25294(centerX - 10, centerY - 10, centerX + 10, centerY + 10, 0xD9081018);
    }

    /**
     * Centres the corner texture on the slot, sized from the same 440-source-pixel box that the
     * layout uses (24 at scale 0.0556).
     */
    private static void drawSelectedSlotCorners(class_332 graphics, int centerX, int centerY, double scale) {
        int size = Math.max(1, scaled(SELECTED_SLOT_BOX_SIZE, scale));
        graphics.method_25302(class_10799.field_56883, SELECTED_SLOT_TEXTURE, centerX - size / 2, centerY - size / 2,
                0.0F, 0.0F, size, size, SELECTED_SLOT_TEXTURE_SIZE, SELECTED_SLOT_TEXTURE_SIZE,
                SELECTED_SLOT_TEXTURE_SIZE, SELECTED_SLOT_TEXTURE_SIZE);
    }

    /**
     * Converts a source-pixel measure to screen pixels, rounding to the nearest: 823 at scale
     * 0.0556 gives 46.
     */
    private static int scaled(int sourcePixels, double scale) {
        return (int) Math.round(sourcePixels * scale);
    }

    /**
     * Layers a gradient from PANEL to PANEL_DEEP, an outline from method_73198 and a gold top
     * edge. The side lines stop six pixels short of each corner, and two small gold squares sit
     * near the top corners.
     */
    private static void ornatePanel(class_332 graphics, int x, int y, int width, int height) {
        graphics.method_25296(x, y, x + width, y + height, PANEL, PANEL_DEEP);
        graphics.method_73198(x, y, width, height, GOLD_SOFT);
        graphics.method_25294(x + 6, y, x + width - 6, y + 1, GOLD);
        graphics.method_25294(x, y + 6, x + 1, y + height - 6, GOLD_SOFT);
        graphics.method_25294(x + width - 1, y + 6, x + width, y + height - 6, GOLD_SOFT);
        graphics.method_25294(x + 2, y + 2, x + 5, y + 5, GOLD);
        graphics.method_25294(x + width - 5, y + 2, x + width - 2, y + 5, GOLD);
    }

    /**
     * Falls back to "RUTA" when there is no tracked quest or no player, and to "OTRO MUNDO" when
     * the quest is in another world. With a route step it aims at the next step and shows
     * routeDistance; otherwise it aims at the quest target and shows the straight horizontal
     * distance.
     */
    private static RouteIndicator routeIndicator(class_310 client) {
        ValtetecClient.TrackedQuest tracked = ValtetecClient.getCurrentTrackedQuest();
        if (tracked == null || client.field_1724 == null) {
            return new RouteIndicator("RUTA", 0.0D);
        }
        if (!tracked.sameWorld) {
            return new RouteIndicator("OTRO MUNDO", 0.0D);
        }
        double targetX = tracked.hasRouteStep ? tracked.nextX : tracked.x;
        double targetZ = tracked.hasRouteStep ? tracked.nextZ : tracked.z;
        double dx = targetX - client.field_1724.method_23317();
        double dz = targetZ - client.field_1724.method_23321();
        double distance = tracked.hasRouteStep ? tracked.routeDistance : Math.hypot(dx, dz);
        // The target angle from atan2(dz, dx) minus 90 is compared with method_36454's angle.
        // Java's remainder keeps the dividend's sign, so the two checks below fold the result into
        // -180..180. With dx 0, dz 10 and a method_36454 value of 0, the relative angle is 0.
        double angle = Math.toDegrees(Math.atan2(dz, dx)) - 90.0D;
        double relative = (angle - client.field_1724.method_36454()) % 360.0D;
        if (relative < -180.0D) relative += 360.0D;
        if (relative > 180.0D) relative -= 360.0D;
        // Gives ↑ under 25 degrees and ↓ over 155; in between it gives → for a positive angle and
        // ← for a negative one.
        String arrow = Math.abs(relative) < 25.0D ? "↑" : Math.abs(relative) > 155.0D ? "↓" : relative > 0 ? "→" : "←";
        // The distance is rounded to whole units, so 12.6 becomes "13m ↑".
        return new RouteIndicator(Math.round(distance) + "m " + arrow, distance);
    }

    /**
     * Matching ignores case through Locale.ROOT; null, empty and any other category show
     * "HISTORIA".
     */
    private static String categoryName(String category) {
        return switch (category == null ? "" : category.toLowerCase(Locale.ROOT)) {
            case "events" -> "EVENTO";
            case "daily" -> "DIARIA";
            case "dungeon" -> "MAZMORRA";
            default -> "HISTORIA";
        };
    }

    /**
     * Returns the text unchanged when it fits; otherwise it drops one trailing character at a time
     * until the text plus "..." fits. If not even "..." fits, the loop ends on an empty string and
     * returns "..." alone, which can still be wider than maximumWidth. Null is treated as empty.
     */
    private static String fit(class_327 font, String text, int maximumWidth) {
        String safe = text == null ? "" : text;
        if (textWidth(font, safe) <= maximumWidth) {
            return safe;
        }
        String suffix = "...";
        while (!safe.isEmpty() && textWidth(font, safe + suffix) > maximumWidth) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe + suffix;
    }

    /**
     * Pairs the drawn label with the distance it was built from; fallback labels carry 0.
     */
    @Environment(EnvType.CLIENT)
    private record RouteIndicator(String label, double distance) {
    }

    /**
     * Identifier under which register attaches the custom HUD element.
     */
    private static final class_2960 HUD_ID = class_2960.method_60655("valtetec_client", "orario_hud");
    /**
     * Font applied to every string through orarioText.
     */
    private static final class_11719 ORARIO_FONT = new class_11719.class_11721(
            class_2960.method_60655("valtetec_client", "orario"));
    private static final class_2960 HUD_FRAME_TEXTURE = class_2960.method_60655(
            "valtetec_client", "textures/gui/hud/hud_frame_runtime.png");
    private static final class_2960 HEALTH_TEXTURE = class_2960.method_60655(
            "valtetec_client", "textures/gui/hud/health_runtime.png");
    private static final class_2960 HEALTH_OVERFLOW_TEXTURE = class_2960.method_60655(
            "valtetec_client", "textures/gui/hud/health_overflow_runtime.png");
    private static final class_2960 MANA_TEXTURE = class_2960.method_60655(
            "valtetec_client", "textures/gui/hud/mana_runtime.png");
    private static final class_2960 SELECTED_SLOT_TEXTURE = class_2960.method_60655(
            "valtetec_client", "textures/gui/hud/selected_slot_corners.png");
    private static final class_2960[] LEVEL_GEMS = {
            class_2960.method_60655("valtetec_client", "textures/gui/gems/runtime/gem_level_1_hud_gold.png"),
            class_2960.method_60655("valtetec_client", "textures/gui/gems/runtime/gem_level_2_hud_gold.png"),
            class_2960.method_60655("valtetec_client", "textures/gui/gems/runtime/gem_level_3_hud_gold.png"),
            class_2960.method_60655("valtetec_client", "textures/gui/gems/runtime/gem_level_4_hud_gold.png"),
            class_2960.method_60655("valtetec_client", "textures/gui/gems/runtime/gem_level_5_hud_gold.png"),
            class_2960.method_60655("valtetec_client", "textures/gui/gems/runtime/gem_level_6_hud_gold.png"),
            class_2960.method_60655("valtetec_client", "textures/gui/gems/runtime/gem_level_7_hud_gold.png")
    };
    /**
     * All X and Y positions below are in this 3960×1088 source space and are converted to screen
     * pixels with scaled.
     */
    private static final int HOTBAR_TEXTURE_WIDTH = 3960;
    private static final int HOTBAR_TEXTURE_HEIGHT = 1088;
    private static final int RUNTIME_TEXTURE_WIDTH = 440;
    private static final int RUNTIME_TEXTURE_HEIGHT = 121;
    private static final int HEALTH_START_X = 335;
    private static final int HEALTH_END_X = 1765;
    private static final int MANA_START_X = 2190;
    private static final int MANA_END_X = 3625;
    private static final int HUD_CENTER_X = 1980;
    private static final int GEM_CENTER_X = 1966;
    private static final int GEM_CENTER_Y = 340;
    private static final int GEM_BOX_SIZE = 400;
    private static final int GEM_TEXTURE_SIZE = 64;
    private static final int SELECTED_SLOT_BOX_SIZE = 440;
    private static final int SELECTED_SLOT_TEXTURE_SIZE = 48;
    private static final int SLOT_CENTER_Y = 823;
    private static final int HEALTH_TEXT_CENTER_X = 1050;
    private static final int MANA_TEXT_CENTER_X = 2908;
    private static final int RESOURCE_TEXT_CENTER_Y = 340;
    private static final float ITEM_SCALE = 1.22F;
    /**
     * Screen offsets, not scaled, that estimate where vanilla draws the held item name and the
     * info bar background.
     */
    private static final int VANILLA_ITEM_NAME_BOTTOM_OFFSET = 59;
    private static final int VANILLA_ITEM_NAME_NO_STATUS_BARS_ADJUSTMENT = 14;
    private static final int VANILLA_LOCATOR_BACKGROUND_BOTTOM_OFFSET = 29;
    /**
     * One centre per hotbar slot; the nine entries match the 0..8 slot loops.
     */
    private static final int[] SLOT_CENTERS_X = {271, 696, 1124, 1551, 1976, 2402, 2828, 3256, 3686};

    private static final int PANEL = 0xD9081420;
    private static final int PANEL_DEEP = 0xE6040B12;
    private static final int PANEL_SOFT = 0xC40C2230;
    private static final int GOLD = 0xFFD8AC52;
    private static final int GOLD_SOFT = 0xFF806533;
    private static final int TEXT = 0xFFF3E8D0;
    private static final int MUTED = 0xFF9BAAB4;
    private static final int HEALTH = 0xFFD84A52;
    private static final int HEALTH_DARK = 0xFF501D27;
    private static final int MANA = 0xFF42C7D7;
    private static final int MANA_DARK = 0xFF153F56;

    /**
     * Null becomes empty text. Measuring and drawing both go through this styling, so the widths
     * from textWidth match what drawText renders.
     */
    private static class_2561 orarioText(String text) {
        return class_2561.method_43470(text == null ? "" : text)
                .method_27694(style -> style.method_27704(ORARIO_FONT));
    }

    private static int textWidth(class_327 font, String text) {
        return font.method_27525(orarioText(text));
    }

    private static void drawText(class_332 graphics, class_327 font, String text, int x, int y, int color, boolean shadow) {
        graphics.method_51439(font, orarioText(text), x, y, color, shadow);
    }

    private static void drawCenteredText(class_332 graphics, class_327 font, String text, int centerX, int y, int color) {
        graphics.method_27534(font, orarioText(text), centerX, y, color);
    }
}
