// Stand-in for MCEF's browser renderer: holds the page's latest frame (a BufferedImage, drawn as the browser's texture); see README.md.
package com.cinemamod.mcef;

import java.awt.image.BufferedImage;

public final class MCEFRenderer {
    volatile BufferedImage frame;
    /** Until when (System.nanoTime) the page is taken again and again: 2 s after it was drawn, scripted or used. */
    private volatile long awakeUntil;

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

    /** The latest frame, or null before the first picture; drawing it keeps the pictures coming. */
    public BufferedImage getFrame() {
        wake();
        return frame;
    }

    void setFrame(BufferedImage frame) {
        this.frame = frame;
    }

    void wake() {
        awakeUntil = System.nanoTime() + 2_000_000_000L;
    }

    /** Whether a new picture is wanted: none yet, one of another size, or the page is awake. */
    boolean wanted(int width, int height) {
        BufferedImage current = frame;
        return current == null || current.getWidth() != width || current.getHeight() != height
                || System.nanoTime() - awakeUntil < 0;
    }
}
