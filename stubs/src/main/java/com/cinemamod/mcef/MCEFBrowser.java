// Stand-in for MCEF's off-screen browser, a CefBrowser: one page (own window) of the shared headless Chromium over DevTools; its screenshots, taken again and again, are the texture; CefBrowser members nothing calls throw UnsupportedOperationException; see README.md.
package com.cinemamod.mcef;

import java.awt.Component;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_2960;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefDevToolsClient;
import org.cef.browser.CefFrame;
import org.cef.callback.CefPdfPrintCallback;
import org.cef.callback.CefRunFileDialogCallback;
import org.cef.callback.CefStringVisitor;
import org.cef.handler.CefDialogHandler;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefWindowHandler;
import org.cef.misc.CefPdfPrintSettings;
import org.cef.network.CefRequest;

public class MCEFBrowser implements CefBrowser {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** GLFW key code → Windows virtual key code and DOM key name, for keys whose GLFW code is not their character. */
    private static final Map<Integer, String[]> KEYS = new HashMap<>();

    static {
        for (String entry : ("256 27 Escape|257 13 Enter|335 13 Enter|258 9 Tab|259 8 Backspace|260 45 Insert|261 46 Delete"
                + "|262 39 ArrowRight|263 37 ArrowLeft|264 40 ArrowDown|265 38 ArrowUp|266 33 PageUp|267 34 PageDown"
                + "|268 36 Home|269 35 End|340 16 Shift|344 16 Shift|341 17 Control|345 17 Control|342 18 Alt|346 18 Alt")
                .split("\\|")) {
            String[] parts = entry.split(" ");
            KEYS.put(Integer.parseInt(parts[0]), new String[] {parts[1], parts[2]});
        }
    }

    private final MCEFClient client;
    private final DevTools devTools;
    private final String targetId;
    private final String session;
    private final class_2960 textureIdentifier;
    private final MCEFRenderer renderer = new MCEFRenderer();
    /** Scripts sent before the page has loaded run once it has, in call order. */
    private final List<String> waitingScripts = new ArrayList<>();
    private boolean loaded;
    /** The last picture as sent, so an unchanged page is not decoded again. */
    private String lastFrameData;
    /** Pictures are taken in rounds, one for each page load; only the latest round goes on. */
    private int captureRound;
    /** Pictures being taken, and whether a size waits for them to end. */
    private int capturing;
    private boolean resized;
    private volatile int width = 1;
    private volatile int height = 1;
    private volatile boolean closed;
    /** Mouse buttons held, as DevTools' bit mask (left 1, right 2, middle 4). */
    private int buttons;

    MCEFBrowser(MCEFClient client, DevTools devTools, String url, boolean transparent) {
        this.client = client;
        this.devTools = devTools;
        this.textureIdentifier = class_2960.method_60655("mcef", "browser/" + NEXT_ID.getAndIncrement());
        // Its own window: tabs of one window stop rendering when hidden.
        targetId = devTools.await(null, "Target.createTarget", DevTools.params("url", "about:blank", "newWindow", true))
                .get("targetId").getAsString();
        session = devTools.await(null, "Target.attachToTarget", DevTools.params("targetId", targetId, "flatten", true))
                .get("sessionId").getAsString();
        devTools.attach(session, this);
        // Both answered before navigating, else early events and console lines can be lost.
        devTools.await(session, "Page.enable", new JsonObject());
        devTools.await(session, "Runtime.enable", new JsonObject());
        if (transparent) {
            devTools.send(session, "Emulation.setDefaultBackgroundColorOverride",
                    DevTools.params("color", Map.of("r", 0, "g", 0, "b", 0, "a", 0)));
        }
        loadURL(url);
    }

    public MCEFRenderer getRenderer() {
        return renderer;
    }

    public class_2960 getTextureIdentifier() {
        return textureIdentifier;
    }

    public boolean isTextureReady() {
        return !closed && renderer.frame != null;
    }

    /** Page size in pixels; frames of another size are dropped. */
    public synchronized void resize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // A picture being taken puts the old size back when done, so the new one waits for it.
        resized = true;
        if (capturing == 0) {
            applySize();
        }
    }

    private synchronized void applySize() {
        if (resized && !closed) {
            resized = false;
            devTools.send(session, "Emulation.setDeviceMetricsOverride", DevTools.params("width", width,
                    "height", height, "deviceScaleFactor", 1, "mobile", false));
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        MCEF.closed(this);
        devTools.detach(session);
        devTools.send(null, "Target.closeTarget", DevTools.params("targetId", targetId));
    }

    @Override
    public synchronized void loadURL(String url) {
        if (!closed) {
            loaded = false;
            devTools.call(session, "Page.navigate", DevTools.params("url", url)).whenComplete((result, error) -> {
                if (error != null || result.has("errorText")) {
                    DevTools.LOGGER.warn("MCEF could not load {}: {}", url, error != null ? error.getMessage()
                            : result.get("errorText").getAsString());
                }
            });
        }
    }

    @Override
    public synchronized void executeJavaScript(String code, String url, int line) {
        if (closed) {
            return;
        }
        renderer.wake();
        if (!loaded) {
            waitingScripts.add(code);
            return;
        }
        devTools.call(session, "Runtime.evaluate", DevTools.params("expression", code)).whenComplete((result, error) -> {
            if (error != null || result.has("exceptionDetails")) {
                DevTools.LOGGER.warn("MCEF script failed: {}", error != null ? error.getMessage()
                        : describe(result.getAsJsonObject("exceptionDetails")));
            }
        });
    }

    @Override
    public void setFocus(boolean enable) {
        if (!closed) {
            devTools.send(session, "Emulation.setFocusEmulationEnabled", DevTools.params("enabled", enable));
        }
    }

    public void sendMousePress(int x, int y, int button) {
        buttons |= buttonBit(button);
        mouse(DevTools.params("type", "mousePressed", "x", x, "y", y, "button", buttonName(button), "clickCount", 1));
    }

    public void sendMouseRelease(int x, int y, int button) {
        buttons &= ~buttonBit(button);
        mouse(DevTools.params("type", "mouseReleased", "x", x, "y", y, "button", buttonName(button), "clickCount", 1));
    }

    public void sendMouseMove(int x, int y) {
        String held = (buttons & 1) != 0 ? "left" : (buttons & 2) != 0 ? "right" : (buttons & 4) != 0 ? "middle" : "none";
        mouse(DevTools.params("type", "mouseMoved", "x", x, "y", y, "button", held));
    }

    /** A positive amount scrolls up, as the game's wheel does. */
    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
        mouse(DevTools.params("type", "mouseWheel", "x", x, "y", y, "deltaX", 0, "deltaY", -amount * 100,
                "modifiers", modifiers(modifiers)));
    }

    /** A key with a GLFW key code goes down; its character, if any, comes with sendKeyTyped. */
    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
        JsonObject event = key("keyDown", keyCode, modifiers);
        if (keyCode == 257 || keyCode == 335) {
            // The game sends no character for Enter, but pages act on it.
            event.addProperty("text", "\r");
        }
        send("Input.dispatchKeyEvent", event);
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
        send("Input.dispatchKeyEvent", key("keyUp", keyCode, modifiers));
    }

    public void sendKeyTyped(char character, int modifiers) {
        String text = String.valueOf(character);
        send("Input.dispatchKeyEvent", DevTools.params("type", "char", "text", text, "key", text,
                "modifiers", modifiers(modifiers)));
    }

    private void mouse(JsonObject event) {
        event.addProperty("buttons", buttons);
        send("Input.dispatchMouseEvent", event);
    }

    private void send(String method, JsonObject params) {
        renderer.wake();
        if (!closed) {
            devTools.send(session, method, params);
        }
    }

    private static JsonObject key(String type, int keyCode, int modifiers) {
        String[] known = KEYS.get(keyCode);
        boolean letter = keyCode >= 'A' && keyCode <= 'Z';
        int virtualKey = keyCode >= 290 && keyCode <= 301 ? keyCode - 290 + 112
                : known != null ? Integer.parseInt(known[0]) : keyCode;
        String name = keyCode >= 290 && keyCode <= 301 ? "F" + (keyCode - 289)
                : known != null ? known[1]
                : letter ? String.valueOf((char) ((modifiers & 1) != 0 ? keyCode : keyCode + 32))
                : String.valueOf((char) keyCode);
        String code = letter ? "Key" + (char) keyCode : keyCode >= '0' && keyCode <= '9' ? "Digit" + (char) keyCode
                : keyCode == 32 ? "Space" : name;
        return DevTools.params("type", type, "windowsVirtualKeyCode", virtualKey, "key", name, "code", code,
                "modifiers", modifiers(modifiers));
    }

    /** GLFW modifiers (shift 1, control 2, alt 4, super 8) → DevTools' (alt 1, control 2, meta 4, shift 8). */
    private static int modifiers(int glfw) {
        return ((glfw & 4) != 0 ? 1 : 0) | (glfw & 2) | ((glfw & 8) != 0 ? 4 : 0) | ((glfw & 1) != 0 ? 8 : 0);
    }

    private static String buttonName(int button) {
        return button == 0 ? "left" : button == 1 ? "right" : button == 2 ? "middle" : "none";
    }

    private static int buttonBit(int button) {
        return button == 0 ? 1 : button == 1 ? 2 : button == 2 ? 4 : 0;
    }

    private static String describe(JsonObject details) {
        JsonObject exception = details.getAsJsonObject("exception");
        return exception != null && exception.has("description") ? exception.get("description").getAsString()
                : details.get("text").getAsString();
    }

    /** One page event, on MCEF's ordered event thread. */
    void onEvent(String method, JsonObject params) {
        switch (method) {
            case "Runtime.consoleAPICalled" -> console(params);
            case "Runtime.exceptionThrown" -> DevTools.LOGGER.warn("MCEF page error: {}",
                    describe(params.getAsJsonObject("exceptionDetails")));
            case "Page.loadEventFired" -> loaded();
            default -> {
            }
        }
    }

    private synchronized void loaded() {
        loaded = true;
        renderer.wake();
        capture(++captureRound);
        List<String> scripts = new ArrayList<>(waitingScripts);
        waitingScripts.clear();
        scripts.forEach(script -> executeJavaScript(script, "", 0));
    }

    private void console(JsonObject params) {
        StringBuilder message = new StringBuilder();
        for (JsonElement argument : params.getAsJsonArray("args")) {
            JsonObject value = argument.getAsJsonObject();
            if (!message.isEmpty()) {
                message.append(' ');
            }
            message.append(value.has("value") ? (value.get("value").isJsonPrimitive()
                    ? value.get("value").getAsString() : value.get("value").toString())
                    : value.has("description") ? value.get("description").getAsString() : value.get("type").getAsString());
        }
        renderer.wake();
        String type = params.get("type").getAsString();
        CefSettings.LogSeverity level = switch (type) {
            case "error", "assert" -> CefSettings.LogSeverity.LOGSEVERITY_ERROR;
            case "warning" -> CefSettings.LogSeverity.LOGSEVERITY_WARNING;
            case "debug" -> CefSettings.LogSeverity.LOGSEVERITY_VERBOSE;
            default -> CefSettings.LogSeverity.LOGSEVERITY_INFO;
        };
        String source = "";
        int line = 0;
        JsonObject stack = params.getAsJsonObject("stackTrace");
        if (stack != null && !stack.getAsJsonArray("callFrames").isEmpty()) {
            JsonObject top = stack.getAsJsonArray("callFrames").get(0).getAsJsonObject();
            source = top.get("url").getAsString();
            line = top.get("lineNumber").getAsInt() + 1;
        }
        if (!closed && !client.onConsoleMessage(this, level, message.toString(), source, line)) {
            DevTools.LOGGER.debug("[page {}] {} ({}:{})", type, message, source, line);
        }
    }

    /**
     * Takes a picture of the page, then again 40 ms after each one arrived, until the page loads again or closes; an
     * idle page (see MCEFRenderer.wanted) is not taken. A picture asked for while the page navigates never comes,
     * hence the time limit.
     */
    private void capture(int round) {
        if (closed || !devTools.open || round != captureRound) {
            return;
        }
        Executor next = CompletableFuture.delayedExecutor(40, TimeUnit.MILLISECONDS, devTools.events);
        if (!renderer.wanted(width, height)) {
            next.execute(() -> capture(round));
            return;
        }
        synchronized (this) {
            capturing++;
        }
        devTools.call(session, "Page.captureScreenshot", DevTools.params("format", "png", "optimizeForSpeed", true))
                .orTimeout(2, TimeUnit.SECONDS).whenCompleteAsync((result, error) -> {
                    synchronized (this) {
                        if (--capturing == 0) {
                            applySize();
                        }
                    }
                    if (error == null) {
                        frame(result.get("data").getAsString());
                    }
                    capture(round);
                }, next);
    }

    private void frame(String data) {
        if (data.equals(lastFrameData)) {
            return;
        }
        lastFrameData = data;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
            // A picture taken before the last resize has the old size and is dropped.
            if (image != null && image.getWidth() == width && image.getHeight() == height) {
                renderer.setFrame(image);
            }
        } catch (IOException | IllegalArgumentException exception) {
            if (devTools.open) {
                DevTools.LOGGER.warn("MCEF could not read a frame: {}", exception.getMessage());
            }
        }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not part of the MCEF stand-in");
    }

    @Override
    public void createImmediately() {
        throw unsupported();
    }

    @Override
    public Component getUIComponent() {
        throw unsupported();
    }

    @Override
    public CefClient getClient() {
        throw unsupported();
    }

    @Override
    public CefRenderHandler getRenderHandler() {
        throw unsupported();
    }

    @Override
    public CefWindowHandler getWindowHandler() {
        throw unsupported();
    }

    @Override
    public boolean canGoBack() {
        throw unsupported();
    }

    @Override
    public void goBack() {
        throw unsupported();
    }

    @Override
    public boolean canGoForward() {
        throw unsupported();
    }

    @Override
    public void goForward() {
        throw unsupported();
    }

    @Override
    public boolean isLoading() {
        throw unsupported();
    }

    @Override
    public void reload() {
        throw unsupported();
    }

    @Override
    public void reloadIgnoreCache() {
        throw unsupported();
    }

    @Override
    public void stopLoad() {
        throw unsupported();
    }

    @Override
    public int getIdentifier() {
        throw unsupported();
    }

    @Override
    public CefFrame getMainFrame() {
        throw unsupported();
    }

    @Override
    public CefFrame getFocusedFrame() {
        throw unsupported();
    }

    @Override
    public CefFrame getFrameByIdentifier(String identifier) {
        throw unsupported();
    }

    @Override
    public CefFrame getFrameByName(String name) {
        throw unsupported();
    }

    @Override
    public Vector<String> getFrameIdentifiers() {
        throw unsupported();
    }

    @Override
    public Vector<String> getFrameNames() {
        throw unsupported();
    }

    @Override
    public int getFrameCount() {
        throw unsupported();
    }

    @Override
    public boolean isPopup() {
        throw unsupported();
    }

    @Override
    public boolean hasDocument() {
        throw unsupported();
    }

    @Override
    public void viewSource() {
        throw unsupported();
    }

    @Override
    public void getSource(CefStringVisitor visitor) {
        throw unsupported();
    }

    @Override
    public void getText(CefStringVisitor visitor) {
        throw unsupported();
    }

    @Override
    public void loadRequest(CefRequest request) {
        throw unsupported();
    }

    @Override
    public String getURL() {
        throw unsupported();
    }

    @Override
    public void close(boolean force) {
        throw unsupported();
    }

    @Override
    public void setCloseAllowed() {
        throw unsupported();
    }

    @Override
    public boolean doClose() {
        throw unsupported();
    }

    @Override
    public void onBeforeClose() {
        throw unsupported();
    }

    @Override
    public void setWindowVisibility(boolean visible) {
        throw unsupported();
    }

    @Override
    public double getZoomLevel() {
        throw unsupported();
    }

    @Override
    public void setZoomLevel(double zoomLevel) {
        throw unsupported();
    }

    @Override
    public void runFileDialog(CefDialogHandler.FileDialogMode mode, String title, String defaultFilePath, Vector<String> acceptFilters, int selectedAcceptFilter, CefRunFileDialogCallback callback) {
        throw unsupported();
    }

    @Override
    public void startDownload(String url) {
        throw unsupported();
    }

    @Override
    public void print() {
        throw unsupported();
    }

    @Override
    public void printToPDF(String path, CefPdfPrintSettings settings, CefPdfPrintCallback callback) {
        throw unsupported();
    }

    @Override
    public void find(String searchText, boolean forward, boolean matchCase, boolean findNext) {
        throw unsupported();
    }

    @Override
    public void stopFinding(boolean clearSelection) {
        throw unsupported();
    }

    @Override
    public void openDevTools() {
        throw unsupported();
    }

    @Override
    public void openDevTools(Point inspectAt) {
        throw unsupported();
    }

    @Override
    public void closeDevTools() {
        throw unsupported();
    }

    @Override
    public CefDevToolsClient getDevToolsClient() {
        throw unsupported();
    }

    @Override
    public void replaceMisspelling(String word) {
        throw unsupported();
    }

    @Override
    public CompletableFuture<BufferedImage> createScreenshot(boolean nativeResolution) {
        throw unsupported();
    }

    @Override
    public void setWindowlessFrameRate(int frameRate) {
        throw unsupported();
    }

    @Override
    public CompletableFuture<Integer> getWindowlessFrameRate() {
        throw unsupported();
    }
}
