// Stand-in for the game's custom payload interface (class_8710) and its id type (class_9154); see README.md.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** A payload id: the channel identifier; equal ids name the same payload type. */
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
