// Stand-in for the game's window (class_1041): framebuffer size, GUI scale and held keys; see README.md.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public final class class_1041 {
    /** GLFW codes of the keys held down now; the host keeps it. */
    public final Set<Integer> heldKeys = new HashSet<>();
    private int framebufferWidth;
    private int framebufferHeight;
    /** Set by applyGuiScale, which the client runs as soon as it has its options. */
    private double scaleFactor;

    public class_1041(int framebufferWidth, int framebufferHeight) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
    }

    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }

    /** GUI width: the framebuffer width divided by the scale, rounded up. */
    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(framebufferHeight / scaleFactor);
    }

    public double method_4495() {
        return scaleFactor;
    }

    /** The window was resized (the host calls this); the scale is worked out again by class_310.method_15993. */
    public void setFramebufferSize(int width, int height) {
        this.framebufferWidth = Math.max(1, width);
        this.framebufferHeight = Math.max(1, height);
    }

    /**
     * Sets the GUI scale from the option value: 0, or a scale the window cannot hold, gives the
     * largest that fits (one step per 320x240 pixels).
     */
    public void applyGuiScale(int requested) {
        int fits = Math.max(1, Math.min(framebufferWidth / 320, framebufferHeight / 240));
        this.scaleFactor = requested <= 0 || requested > fits ? fits : requested;
    }
}
