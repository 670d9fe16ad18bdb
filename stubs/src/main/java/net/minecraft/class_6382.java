// Stand-in for the game's narration message builder (class_6382): nothing is narrated here, so it keeps nothing.
package net.minecraft;

public final class class_6382 {
}
