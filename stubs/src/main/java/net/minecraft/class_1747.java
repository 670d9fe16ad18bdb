// Stand-in for the game's block item (class_1747): an item that places a block; see README.md.
package net.minecraft;

public class class_1747 extends class_1792 {
}
