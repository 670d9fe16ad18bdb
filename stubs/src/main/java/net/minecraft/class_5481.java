// Stand-in for the game's ordered (wrapped, styled) text line (class_5481); see README.md.
package net.minecraft;

/**
 * One style for the whole line; the game's lines can mix styles.
 */
public record class_5481(String text, class_2583 style) {
}
