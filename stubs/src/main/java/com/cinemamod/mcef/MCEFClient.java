// Stand-in for MCEF's shared browser client: keeps the display handlers, which get every page's console lines on MCEF's event thread; see README.md.
package com.cinemamod.mcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandler;

public final class MCEFClient {
    private final List<CefDisplayHandler> displayHandlers = new CopyOnWriteArrayList<>();

    MCEFClient() {
    }

    public void addDisplayHandler(CefDisplayHandler handler) {
        displayHandlers.add(handler);
    }

    /** Each console line of a page; stops at the first handler that consumes it. */
    boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message, String source,
            int line) {
        for (CefDisplayHandler handler : displayHandlers) {
            if (handler.onConsoleMessage(browser, level, message, source, line)) {
                return true;
            }
        }
        return false;
    }
}
