// Stand-in for MCEF's entry point: settings, the shared client, and browser creation (pages of a headless Chromium, started on first use, see DevTools); see README.md.
package com.cinemamod.mcef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

public final class MCEF {
    private static final MCEFSettings SETTINGS = new MCEFSettings();
    private static final MCEFClient CLIENT = new MCEFClient();
    /** Open browsers by texture id, so drawing a browser texture can find its latest frame. */
    private static final Map<class_2960, MCEFBrowser> BROWSERS = new ConcurrentHashMap<>();

    private MCEF() {
    }

    public static MCEFSettings getSettings() {
        return SETTINGS;
    }

    /** The shared client (the real one is null until MCEF has started; this one is always ready). */
    public static MCEFClient getClient() {
        return CLIENT;
    }

    /** Opens a page; throws when Chromium cannot start, as MCEF does when its browser cannot be made. */
    public static MCEFBrowser createBrowser(String url, boolean transparent) {
        MCEFBrowser browser = new MCEFBrowser(CLIENT, DevTools.get(), url, transparent);
        BROWSERS.put(browser.getTextureIdentifier(), browser);
        return browser;
    }

    /** The open browser whose texture has this id, or null. */
    public static MCEFBrowser browserForTexture(class_2960 textureId) {
        return BROWSERS.get(textureId);
    }

    static void closed(MCEFBrowser browser) {
        BROWSERS.remove(browser.getTextureIdentifier());
    }
}
