// Stand-in for the game's frame delta tracker (class_9779): passed to HUD and locator bar drawing.
package net.minecraft;

public interface class_9779 {
}
