// Stand-in for the game's font renderer (class_327): line height 9, fixed 6 px per character; see stubs/README.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_327 {
    private static final int CHAR_WIDTH = 6;

    /** Line height. */
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 line) {
        return method_1727(line.text());
    }

    /** Wraps the text into lines of at most maxWidth pixels, breaking at spaces (or inside a long word). */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (!line.isEmpty()) {
                        lines.add(new class_5481(line.toString(), text.style()));
                        line.setLength(0);
                    }
                    lines.add(new class_5481(word.substring(0, perLine), text.style()));
                    word = word.substring(perLine);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                    lines.add(new class_5481(line.toString(), text.style()));
                    line.setLength(0);
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(new class_5481(line.toString(), text.style()));
        }
        return lines;
    }
}
