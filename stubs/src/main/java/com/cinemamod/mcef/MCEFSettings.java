// Stand-in for MCEF's settings: only the browser preload flag the mod turns off; see README.md.
package com.cinemamod.mcef;

public final class MCEFSettings {
    private boolean browserPreloadEnabled = true;

    public boolean isBrowserPreloadEnabled() {
        return browserPreloadEnabled;
    }

    public void setBrowserPreloadEnabled(boolean browserPreloadEnabled) {
        this.browserPreloadEnabled = browserPreloadEnabled;
    }
}
