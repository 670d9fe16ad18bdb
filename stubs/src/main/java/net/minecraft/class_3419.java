// Stand-in for the game's sound categories (class_3419): only the master category is used.
package net.minecraft;

public enum class_3419 {
    field_15250
}
