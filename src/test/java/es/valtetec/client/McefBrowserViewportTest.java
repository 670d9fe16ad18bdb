/*
 * Checks how McefBrowserViewport turns a GUI size and scale into browser pixels under a resolution
 * cap, and how GUI coordinates map onto those pixels. The selected resolution is shared static
 * state, so every test restores MAXIMUM afterwards.
 */
package es.valtetec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class McefBrowserViewportTest {
    @AfterEach
    void restoreDefault() {
        McefBrowserViewport.selectResolution("MAXIMUM");
    }

    @Test
    void resolutionCapsThePixelSizeKeepingTheAspect() {
        // A 2560x1440 window at GUI scale 2.
        McefBrowserViewport maximum = McefBrowserViewport.fit(1280, 720, 2.0, McefBrowserViewport.Resolution.MAXIMUM);
        // 1280 x 720 at scale 2 gives 2560 x 1440. MAXIMUM leaves that uncapped, while FULL_HD
        // scales it down to 1920 x 1080 and keeps the 16:9 shape.
        assertEquals(new McefBrowserViewport(2560, 1440), maximum);
        McefBrowserViewport fullHd = McefBrowserViewport.fit(1280, 720, 2.0, McefBrowserViewport.Resolution.FULL_HD);
        assertEquals(new McefBrowserViewport(1920, 1080), fullHd);
        // A window smaller than the cap is not enlarged.
        assertEquals(new McefBrowserViewport(854, 480),
                McefBrowserViewport.fit(427, 240, 2.0, McefBrowserViewport.Resolution.FULL_HD));
    }

    @Test
    void selectedResolutionAppliesToFitAndUnknownNamesAreRefused() {
        assertTrue(McefBrowserViewport.selectResolution("full_hd"));
        assertFalse(McefBrowserViewport.selectResolution("8k"));
        assertFalse(McefBrowserViewport.selectResolution(null));
        // Once full_hd has been selected, the three-argument fit uses that cap, so the same window
        // gives 1920 x 1080. The lower-case name was accepted.
        assertEquals(new McefBrowserViewport(1920, 1080), McefBrowserViewport.fit(1280, 720, 2.0));
    }

    @Test
    void mapsGuiCoordinatesOntoBrowserPixels() {
        McefBrowserViewport viewport = McefBrowserViewport.fit(1280, 720, 2.0, McefBrowserViewport.Resolution.FULL_HD);
        assertEquals(0, viewport.x(0, 1280));
        // 640 of 1280 GUI units is half of the 1920-pixel width, so the result is 960.
        assertEquals(960, viewport.x(640, 1280));
        // 719.9 / 720 x 1080 is 1079.85, and the result is 1079, so the value is rounded down. -2
        // maps to -3, so coordinates outside the window are not clamped.
        assertEquals(1079, viewport.y(719.9, 720));
        assertEquals(-3, viewport.y(-2, 720));
    }
}
