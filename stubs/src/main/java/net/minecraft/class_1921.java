// Stand-in for the game's render layer (class_1921): a way of drawing vertices, known by identity; see README.md.
package net.minecraft;

public final class class_1921 {
}
