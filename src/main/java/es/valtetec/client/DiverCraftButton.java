/*
 * A flat clickable widget whose colours come from its Kind, from field_22763 and from hover state,
 * with a gold marker for the selected or hovered state. The four static factories fix the Kind and
 * the selected flag at construction. A mouse click runs the Runnable, and so does a key event that
 * passes the check in method_25404, but only while field_22763 is true.
 */
package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Botón plano con variantes primaria, secundaria y discreta; puede marcarse
 * como seleccionado con una franja dorada a la izquierda.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftButton extends class_339 {
    /**
     * Kind only chooses colours in method_48579. PRIMARY also suppresses the hover underline.
     */
    @Environment(EnvType.CLIENT)
    enum Kind { PRIMARY, SECONDARY, QUIET }

    /**
     * The same Runnable serves both the mouse path and the keyboard path, so a screen supplies its
     * behaviour once.
     */
    private final Runnable action;
    private final Kind kind;
    /**
     * Final, so a different selection needs a new button. Only choice() can pass true here.
     */
    private final boolean selected;

    DiverCraftButton(int x, int y, int width, int height, class_2561 message,
                     Kind kind, boolean selected, Runnable action) {
        super(x, y, width, height, message);
        this.action = action;
        this.kind = kind;
        this.selected = selected;
    }

    static DiverCraftButton primary(int x, int y, int width, int height,
                                    class_2561 message, Runnable action) {
        return new DiverCraftButton(x, y, width, height, message, Kind.PRIMARY, false, action);
    }

    static DiverCraftButton secondary(int x, int y, int width, int height,
                                      class_2561 message, Runnable action) {
        return new DiverCraftButton(x, y, width, height, message, Kind.SECONDARY, false, action);
    }

    /**
     * A choice renders with SECONDARY colours. When selected is true it adds the left gold stripe,
     * which replaces the hover underline.
     */
    static DiverCraftButton choice(int x, int y, int width, int height,
                                   class_2561 message, boolean selected, Runnable action) {
        return new DiverCraftButton(x, y, width, height, message, Kind.SECONDARY, selected, action);
    }

    static DiverCraftButton quiet(int x, int y, int width, int height,
                                  class_2561 message, Runnable action) {
        return new DiverCraftButton(x, y, width, height, message, Kind.QUIET, false, action);
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float frameTime) {
        boolean hovered = method_25367();
        int fillColor;
        int textColor;
        // The field_22763 check comes first, so when it is false the grey colours win over every
        // Kind. A selected stripe is still drawn in that state.
        if (!field_22763) {
            fillColor = 0x44232B34;
            textColor = 0xFF7F8994;
        } else if (kind == Kind.PRIMARY) {
            fillColor = hovered ? 0xFFF3CC70 : 0xFFE8B84F;
            textColor = 0xFF101720;
        } else if (kind == Kind.QUIET) {
            fillColor = hovered ? 0xB81B2531 : 0x74101924;
            textColor = hovered ? DiverCraftBackground.TEXT : DiverCraftBackground.MUTED;
        } else {
            fillColor = hovered ? 0xD8273544 : 0xA817222E;
            textColor = DiverCraftBackground.TEXT;
        }
        graphics.method_25294(method_46426(), method_46427(), method_55442(), method_55443(), fillColor);
        // The 4 px left stripe and the 2 px bottom underline are exclusive; selected takes
        // precedence over hover.
        if (selected) {
            graphics.method_25294(method_46426(), method_46427(), method_46426() + 4, method_55443(),
                    DiverCraftBackground.GOLD);
        } else if (hovered && kind != Kind.PRIMARY) {
            graphics.method_25294(method_46426(), method_55443() - 2, method_55442(), method_55443(),
                    DiverCraftBackground.GOLD);
        }
        class_327 font = class_310.method_1551().field_1772;
        // Centres the label horizontally. For example, a width of 200 and a text width of 60 put
        // it at x + 70. The vertical offset (height - 8) / 2 gives 11 for a 30 px button.
        int labelX = method_46426() + (method_25368() - font.method_27525(method_25369())) / 2;
        graphics.method_51439(font, method_25369(), labelX, method_46427() + (method_25364() - 8) / 2,
                textColor, false);
    }

    @Override
    public void method_25348(class_11909 event, boolean doubleClick) {
        // A click is ignored entirely while field_22763 is false.
        if (field_22763) {
            action.run();
        }
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // The keyboard path also requires field_22764 and one of the two event checks. It returns
        // true only when it ran the action, so other keys pass through.
        if (field_22763 && field_22764 && (event.method_74229() || event.method_74230())) {
            method_25354(class_310.method_1551().method_1483());
            action.run();
            return true;
        }
        return false;
    }

    @Override
    protected void method_47399(class_6382 output) {
        // Narration uses method_37021 with the button's message.
        method_37021(output);
    }
}
