// Stand-in for the game client (class_310): the singleton holding player, world, screen, options and managers; see stubs/README.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class class_310 {
    private static class_310 instance;

    /** The local player, null outside a world. */
    public class_746 field_1724;
    /** The client world, null outside a world. */
    public class_638 field_1687;
    /** The open screen, or null. */
    public class_437 field_1755;
    public final class_315 field_1690;
    public final class_327 field_1772 = new class_327();
    /** The game directory (run/). */
    public final File field_1697;
    /** The interaction manager, null outside a world. */
    public class_636 field_1761;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041(854, 480, 2.0);
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_1076 languageManager = new class_1076();
    private final class_898 entityRenderDispatcher = new class_898();
    private class_634 networkHandler;
    private volatile boolean running = true;

    private class_310(File gameDir) {
        this.field_1697 = gameDir;
        this.field_1690 = new class_315(gameDir);
    }

    public static class_310 method_1551() {
        if (instance == null) {
            instance = new class_310(new File("run"));
        }
        return instance;
    }

    /** Closes the open screen and opens this one at the GUI size; null outside a world opens the title screen. */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        class_437 previous = field_1755;
        if (previous != null) {
            previous.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** Queues the task for the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks (called once a tick). */
    public void method_5383() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Asks the game to stop after the current frame. */
    public void method_1592() {
        running = false;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** The play network handler, null when not connected. */
    public class_634 method_1562() {
        return networkHandler;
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

    /** Reloads resources; nothing is cached here, so it completes at once. */
    public CompletableFuture<Void> method_1521() {
        return CompletableFuture.completedFuture(null);
    }

    /** Applies a changed GUI scale: the open screen is laid out again at the new size. */
    public void method_15993() {
        if (field_1755 != null) {
            field_1755.method_25423(this, window.method_4486(), window.method_4502());
        }
    }
}
