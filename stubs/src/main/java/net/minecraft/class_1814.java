// Stand-in for the game's item rarity (class_1814): only the ordinal is read; see README.md.
package net.minecraft;

public enum class_1814 {
    field_8906,
    field_8907,
    field_8903,
    field_8904
}
