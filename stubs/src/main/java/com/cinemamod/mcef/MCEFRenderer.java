// Stand-in for MCEF's browser renderer: holds the latest frame the browser engine painted; see stubs/README.
package com.cinemamod.mcef;

import java.awt.image.BufferedImage;

public final class MCEFRenderer {
    private volatile BufferedImage frame;

    MCEFRenderer() {
    }

    public int getTextureWidth() {
        BufferedImage current = frame;
        return current == null ? 0 : current.getWidth();
    }

    public int getTextureHeight() {
        BufferedImage current = frame;
        return current == null ? 0 : current.getHeight();
    }

    /** The latest frame, or null before the first paint. */
    public BufferedImage getFrame() {
        return frame;
    }

    /** Called by the browser engine with each painted frame. */
    public void setFrame(BufferedImage frame) {
        this.frame = frame;
    }
}
