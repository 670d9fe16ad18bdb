// Stand-in for the game's locator bar (class_11226): keeps the top of its dots in a local int.
package net.minecraft;

public final class class_11226 {
    /** Draws the waypoint dots above the experience bar; the top is the method's first stored int. */
    public void method_70868(class_332 graphics, class_9779 deltaTracker) {
        int top = graphics.method_51443() - 24 - 5;
        int center = graphics.method_51421() / 2;
        graphics.method_25294(center - 1, top, center + 2, top + 3, 0xFFFFFFFF);
    }
}
