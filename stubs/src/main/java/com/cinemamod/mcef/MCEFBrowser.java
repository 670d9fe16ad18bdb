// Stand-in for MCEF's off-screen browser, a CefBrowser: plain state (url, size, focus, scripts and input waiting for the browser engine, latest frame in the renderer); CefBrowser members nothing calls throw UnsupportedOperationException; see stubs/README.
package com.cinemamod.mcef;

import java.awt.Component;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2960;
import org.cef.CefClient;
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

    private final MCEFClient client;
    private final boolean transparent;
    private final class_2960 textureIdentifier;
    private final MCEFRenderer renderer = new MCEFRenderer();
    /** Scripts and input events in call order, until the browser engine takes them. */
    private final Queue<String> pendingScripts = new ConcurrentLinkedQueue<>();
    private final Queue<Input> pendingInput = new ConcurrentLinkedQueue<>();
    private volatile String url;
    private volatile int width = 1;
    private volatile int height = 1;
    private volatile boolean focused;
    private volatile boolean closed;

    MCEFBrowser(MCEFClient client, String url, boolean transparent) {
        this.client = client;
        this.url = url;
        this.transparent = transparent;
        this.textureIdentifier = class_2960.method_60655("mcef", "browser/" + NEXT_ID.getAndIncrement());
    }

    /** One input event for the page; unused numbers are 0. */
    public record Input(Kind kind, int x, int y, int button, int keyCode, long scanCode, int modifiers, char character,
            double amount) {
        public enum Kind { MOUSE_PRESS, MOUSE_RELEASE, MOUSE_MOVE, MOUSE_WHEEL, KEY_PRESS, KEY_RELEASE, KEY_TYPED }
    }

    public MCEFClient getMcefClient() {
        return client;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public String getCurrentUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isClosed() {
        return closed;
    }

    public Queue<String> getPendingScripts() {
        return pendingScripts;
    }

    public Queue<Input> getPendingInput() {
        return pendingInput;
    }

    public MCEFRenderer getRenderer() {
        return renderer;
    }

    public class_2960 getTextureIdentifier() {
        return textureIdentifier;
    }

    public boolean isTextureReady() {
        return !closed && renderer.getFrame() != null;
    }

    public void resize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void close() {
        closed = true;
        MCEF.closed(this);
    }

    public void sendMousePress(int x, int y, int button) {
        pendingInput.add(new Input(Input.Kind.MOUSE_PRESS, x, y, button, 0, 0, 0, '\0', 0));
    }

    public void sendMouseRelease(int x, int y, int button) {
        pendingInput.add(new Input(Input.Kind.MOUSE_RELEASE, x, y, button, 0, 0, 0, '\0', 0));
    }

    public void sendMouseMove(int x, int y) {
        pendingInput.add(new Input(Input.Kind.MOUSE_MOVE, x, y, 0, 0, 0, 0, '\0', 0));
    }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
        pendingInput.add(new Input(Input.Kind.MOUSE_WHEEL, x, y, 0, 0, 0, modifiers, '\0', amount));
    }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
        pendingInput.add(new Input(Input.Kind.KEY_PRESS, 0, 0, 0, keyCode, scanCode, modifiers, '\0', 0));
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
        pendingInput.add(new Input(Input.Kind.KEY_RELEASE, 0, 0, 0, keyCode, scanCode, modifiers, '\0', 0));
    }

    public void sendKeyTyped(char character, int modifiers) {
        pendingInput.add(new Input(Input.Kind.KEY_TYPED, 0, 0, 0, 0, 0, modifiers, character, 0));
    }

    @Override
    public void loadURL(String url) {
        this.url = url;
    }

    @Override
    public void executeJavaScript(String code, String url, int line) {
        pendingScripts.add(code);
    }

    @Override
    public void setFocus(boolean enable) {
        focused = enable;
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
