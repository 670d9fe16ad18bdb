// Stand-in for the game's graphics mode values (class_5365): fast, fancy.
package net.minecraft;

public enum class_5365 {
    field_25427,
    field_25428
}
