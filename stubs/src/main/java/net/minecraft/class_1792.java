// Stand-in for the game's item type (class_1792): identity only, its id lives in class_7923; see README.md.
package net.minecraft;

public class class_1792 {
}
