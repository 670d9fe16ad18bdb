package es.valtetec.client;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Pixel size of an MCEF browser that covers a GUI area, and the mapping of GUI coordinates onto
 * its pixels. The browser texture is always stretched over the whole GUI area, so only the pixel
 * resolution changes, never where the page appears.
 */
@Environment(EnvType.CLIENT)
public record McefBrowserViewport(int width, int height) {
    /**
     * Resolution chosen on the menu's settings page. It is static so the choice survives closing
     * and reopening the menu; it is not saved between game sessions.
     */
    private static volatile Resolution selected = Resolution.MAXIMUM;

    /**
     * Applies to every instance, including those returned by fit.
     */
    public McefBrowserViewport {
        // A browser cannot be resized to zero pixels, so every size is at least one pixel.
        width = Math.max(1, width);
        height = Math.max(1, height);
    }

    /**
     * Upper bounds for the browser's pixel size. MAXIMUM has none and renders at the window's own
     * pixel size; the others trade sharpness for cheaper page rendering on large windows.
     */
    @Environment(EnvType.CLIENT)
    public enum Resolution {
        HD(1280, 720),
        FULL_HD(1920, 1080),
        /**
         * Zero marks "no bound". fit checks only maximumWidth > 0, so both values must be zero, or
         * both positive, together.
         */
        MAXIMUM(0, 0);

        private final int maximumWidth;
        private final int maximumHeight;

        Resolution(int maximumWidth, int maximumHeight) {
            this.maximumWidth = maximumWidth;
            this.maximumHeight = maximumHeight;
        }

        /**
         * Accepts the constant name in any case, with '-' or '_' ("full-hd", "FULL_HD"); null
         * or anything else gives null.
         */
        private static Resolution fromName(String name) {
            if (name == null) {
                return null;
            }
            // Upper-cased with Locale.ROOT, so the user's locale cannot change the letters being
            // matched.
            String key = name.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            for (Resolution resolution : values()) {
                if (resolution.name().equals(key)) {
                    return resolution;
                }
            }
            return null;
        }
    }

    /**
     * Selects the resolution used by {@link #fit(int, int, double)}. Returns false for an unknown
     * name and leaves the previous choice in place.
     */
    public static boolean selectResolution(String name) {
        Resolution resolution = Resolution.fromName(name);
        if (resolution == null) {
            return false;
        }
        // Being volatile, the new choice is seen by the next fit on any thread.
        selected = resolution;
        return true;
    }

    /**
     * Fits a GUI area at the resolution selected in the menu settings.
     */
    public static McefBrowserViewport fit(int guiWidth, int guiHeight, double guiScale) {
        return fit(guiWidth, guiHeight, guiScale, selected);
    }

    /**
     * The window's pixel size of the area is GUI size times GUI scale. When that exceeds the
     * resolution's bounds it is scaled down by one factor for both axes, so the page keeps the
     * area's aspect ratio and the GUI-to-pixel mapping stays uniform.
     */
    public static McefBrowserViewport fit(int guiWidth, int guiHeight, double guiScale, Resolution resolution) {
        // A scale of zero or below, NaN or infinity falls back to 1.
        double scale = guiScale > 0.0D && Double.isFinite(guiScale) ? guiScale : 1.0D;
        double pixelWidth = Math.max(1, guiWidth) * scale;
        double pixelHeight = Math.max(1, guiHeight) * scale;
        double factor = 1.0D;
        if (resolution != null && resolution.maximumWidth > 0) {
            // Example: a 960x540 GUI area at scale 3 is 2880x1620 pixels. FULL_HD gives a factor
            // of min(0.667, 0.667), which yields 1920x1080. An area already within bounds keeps
            // factor 1 and is never enlarged. The 1e-6 added below absorbs floating error, so a
            // result of 1919.9999 becomes 1920.
            factor = Math.min(1.0D, Math.min(resolution.maximumWidth / pixelWidth,
                    resolution.maximumHeight / pixelHeight));
        }
        // Rounding down keeps a capped size inside its bounds.
        return new McefBrowserViewport((int) Math.floor(pixelWidth * factor + 1.0E-6D),
                (int) Math.floor(pixelHeight * factor + 1.0E-6D));
    }

    /**
     * Maps a horizontal GUI coordinate, in an area guiWidth wide, to a browser pixel column.
     * Points outside the area map outside the page, as a browser expects for drags that leave it.
     */
    public int x(double guiX, int guiWidth) {
        return toPixel(guiX, guiWidth, width);
    }

    /**
     * Maps a vertical GUI coordinate, in an area guiHeight tall, to a browser pixel row.
     */
    public int y(double guiY, int guiHeight) {
        return toPixel(guiY, guiHeight, height);
    }

    private static int toPixel(double gui, int guiSize, int pixels) {
        // A zero or negative area maps every point to 0.
        if (guiSize <= 0) {
            return 0;
        }
        // Example: 1920 pixels over a 640-wide area maps guiX 100.5 to floor(301.5) = 301.
        // Negative coordinates floor to negative columns.
        return (int) Math.floor(gui * pixels / guiSize);
    }
}
