// Stand-in for the game's particle effect (class_2394): what a world can spawn; see README.md.
package net.minecraft;

public interface class_2394 {
}
