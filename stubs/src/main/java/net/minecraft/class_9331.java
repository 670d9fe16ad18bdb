// Stand-in for the game's data component type (class_9331): a typed key for item stack components; see README.md.
package net.minecraft;

/** Compared by identity, as the game's are. */
public final class class_9331<T> {
}
