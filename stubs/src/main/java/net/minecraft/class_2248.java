// Stand-in for the game's block type (class_2248): identity only, its id lives in class_7923; see README.md.
package net.minecraft;

public class class_2248 {
}
