// Stand-in for the game's item rarity (class_1814): only the ordinal is read, and every stack here is common; see README.md.
package net.minecraft;

/**
 * The game also has uncommon, rare and epic rarities; only common exists here.
 */
public enum class_1814 {
    field_8906
}
