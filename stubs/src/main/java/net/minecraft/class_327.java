// Stand-in for the game's font renderer (class_327): one Java2D font, line height 9, widths measured at GUI scale 1; see README.md.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

public final class class_327 {
    /** Shared by measuring and drawing, so layout is the same headless and in a window. */
    static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    /** Text is drawn with its baseline this far below the given y. */
    static final int BASELINE = 7;
    private static final Font PLAIN = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    /** The mod's "orario" font refers to the default one; here it is the same font in bold. */
    private static final Font ORARIO = PLAIN.deriveFont(Font.BOLD);

    /** Line height. */
    public final int field_2000 = 9;

    /** The Java2D font for this style. */
    static Font font(class_2583 style) {
        return style != null && style.font != null ? ORARIO : PLAIN;
    }

    static int width(String text, class_2583 style) {
        if (text == null || text.isEmpty()) return 0;
        return (int) Math.ceil(font(style).getStringBounds(text, CONTEXT).getWidth());
    }

    public int method_1727(String text) {
        return width(text, null);
    }

    public int method_27525(class_2561 text) {
        return width(text.getString(), text.style());
    }

    public int method_30880(class_5481 line) {
        return width(line.text(), line.style());
    }

    /** Wraps the text into lines of at most maxWidth pixels, breaking at spaces (or inside a long word). */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        class_2583 style = text.style();
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (line.isEmpty() || width(joined, style) <= maxWidth) {
                    line = joined;
                } else {
                    lines.add(new class_5481(line, style));
                    line = word;
                }
                // A word wider than the line is cut where it no longer fits (at least one character per line).
                while (width(line, style) > maxWidth && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && width(line.substring(0, cut), style) > maxWidth) cut--;
                    lines.add(new class_5481(line.substring(0, cut), style));
                    line = line.substring(cut);
                }
            }
            lines.add(new class_5481(line, style));
        }
        return lines;
    }
}
