// Stand-in for the game client (class_310): the singleton holding player, world, screen, options and managers; see README.md.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class class_310 {
    private static class_310 instance;

    /** A test sets this to make the next resource reload (method_1521) fail with it; used once. */
    public static volatile Throwable failNextReload;

    /** The local player, null outside a world. */
    public class_746 field_1724;
    /** The client world, null outside a world. */
    public class_638 field_1687;
    /** The open screen, or null. */
    public class_437 field_1755;
    /** The options (replaced with the game directory by useGameDir). */
    public class_315 field_1690;
    public final class_327 field_1772 = new class_327();
    /** The game directory: run/, or the system property valtetec.gameDir. */
    public File field_1697;
    /** The interaction manager, null outside a world. */
    public class_636 field_1761;
    /** The game renderer. */
    public final class_757 field_1773 = new class_757();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041(1280, 720);
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_1076 languageManager = new class_1076();
    private final class_898 entityRenderDispatcher = new class_898();
    private class_634 networkHandler;
    private volatile boolean running = true;
    /** The thread that last ran the ticks' tasks. */
    private volatile Thread gameThread;

    private class_310(File gameDir) {
        useGameDir(gameDir);
    }

    /**
     * The game's getInstance only returns the client made at startup; this stub builds it on the
     * first call.
     */
    public static synchronized class_310 method_1551() {
        if (instance == null) {
            instance = new class_310(new File(System.getProperty("valtetec.gameDir", "run")));
        }
        return instance;
    }

    /**
     * Points the game at a game directory: fresh options read back from its options.txt, the GUI
     * scale taken from them (the host calls this at start).
     */
    public void useGameDir(File gameDir) {
        this.field_1697 = gameDir;
        this.field_1690 = new class_315(gameDir);
        field_1690.load();
        method_15993();
    }

    /**
     * Closes the open screen with method_25432 and opens this one at the GUI size (releasing the
     * key bindings, as the game does); null outside a world opens the title screen.
     */
    public void method_1507(class_437 screen) {
        // The game also turns null into the death screen when the player is dead; this stub does
        // not.
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        class_437 previous = field_1755;
        if (previous != null) {
            previous.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            class_304.unpressAll();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** The attack (left) click in the world with no screen open; the host calls it. Nothing is attacked here. */
    public boolean method_1536() {
        return false;
    }

    /** Queues the task for the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** True on the thread that runs the ticks (or before the first tick). */
    public boolean isOnGameThread() {
        Thread thread = gameThread;
        return thread == null || thread == Thread.currentThread();
    }

    /** Runs the tasks queued before this tick (called once a tick); tasks they queue wait for the next. */
    public void method_5383() {
        gameThread = Thread.currentThread();
        for (int count = tasks.size(); count > 0; count--) {
            tasks.poll().run();
        }
    }

    /** Asks the game to stop after the current frame. */
    public void method_1592() {
        running = false;
    }

    /** False once method_1592 was called (the host's loop ends then). */
    public boolean isRunning() {
        return running;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** The play network handler, null when not connected. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** Set by the connect stand-in (class_412) on join, null again on disconnect. */
    public void setNetworkHandler(class_634 handler) {
        this.networkHandler = handler;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /**
     * Reloads resources: nothing is cached here, so the future completes on the next tick, or
     * fails there when a test set failNextReload.
     */
    public CompletableFuture<Void> method_1521() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Throwable failure = failNextReload;
        failNextReload = null;
        execute(() -> {
            if (failure != null) {
                done.completeExceptionally(failure);
            } else {
                done.complete(null);
            }
        });
        return done;
    }

    /**
     * Applies a changed GUI scale or window size: the scale is worked out again from the option
     * and the open screen is laid out again at the new size.
     */
    public void method_15993() {
        window.applyGuiScale(field_1690.method_42474().method_41753());
        if (field_1755 != null) {
            field_1755.method_25423(this, window.method_4486(), window.method_4502());
        }
    }
}
