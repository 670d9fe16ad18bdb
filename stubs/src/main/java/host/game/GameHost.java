// Stands in for the game's main loop and window: boots the mod as Fabric would, ticks, draws frames and turns input into the game's events.
package host.game;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.launch.Launcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_1041;
import net.minecraft.class_11226;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything runs on one game thread: the thread that calls start() (tests) or main(). The window's
 * AWT listeners only queue events, which the loop hands to the game between ticks and frames.
 */
public final class GameHost {
    private static final Logger LOGGER = LoggerFactory.getLogger("GameHost");
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 16_666_666L;
    private static final class_9779 DELTA = new class_9779() {
    };

    /** Events from the window, run on the game thread. */
    private static final Queue<Runnable> INPUT = new ConcurrentLinkedQueue<>();

    private static boolean booted;
    /** F3: a line at the top right with position, heading, world time and what the world render got. */
    private static boolean debugLine;
    private static class_304 forward;
    private static class_304 back;
    private static class_304 left;
    private static class_304 right;
    private static class_304 use;
    private static class_304 attack;
    private static class_304 chatKey;
    private static class_304 commandKey;
    private static final class_11226 LOCATOR_BAR = new class_11226();

    /** The mouse in GUI coordinates and the button held (-1 none). */
    private static double mouseX;
    private static double mouseY;
    private static int heldButton = -1;

    /** Messages of this player already copied to the chat list. */
    private static class_746 chatPlayer;
    private static int chatPlayerMessages;

    private GameHost() {
    }

    /**
     * Boots the game once per JVM: the client with its game directory (run/, or the system
     * property valtetec.gameDir), the mod's client entrypoints from fabric.mod.json, the options
     * read back, client command registration, then the title screen. A later call with
     * valtetec.gameDir naming another directory moves the game there (fresh options) and opens the
     * title screen again; otherwise it does nothing.
     */
    public static synchronized void start() {
        class_310 client = class_310.method_1551();
        File gameDir = new File(System.getProperty("valtetec.gameDir", "run"));
        if (booted) {
            if (!gameDir.getAbsoluteFile().equals(client.field_1697.getAbsoluteFile())) {
                LOGGER.info("Game directory is now {}", gameDir);
                client.useGameDir(gameDir);
                client.method_1507(new class_442());
            }
            return;
        }
        booted = true;
        // The server's web map cannot be reached here: the map screen opens the plain stand-in page.
        if (System.getProperty("valtetec.map") == null) {
            System.setProperty("valtetec.map", GameHost.class.getResource("/host/map/index.html").toString());
        }
        // class_304 keeps no category, so the game's own bindings name none.
        forward = new class_304("key.forward", class_3675.class_307.field_1668, 87, null);
        left = new class_304("key.left", class_3675.class_307.field_1668, 65, null);
        back = new class_304("key.back", class_3675.class_307.field_1668, 83, null);
        right = new class_304("key.right", class_3675.class_307.field_1668, 68, null);
        attack = new class_304("key.attack", class_3675.class_307.field_1672, 0, null);
        use = new class_304("key.use", class_3675.class_307.field_1672, 1, null);
        chatKey = new class_304("key.chat", class_3675.class_307.field_1668, 84, null);
        commandKey = new class_304("key.command", class_3675.class_307.field_1668, 47, null);
        HudElementRegistry.replaceElement(VanillaHudElements.HOTBAR, vanilla -> GameHost::renderHotbar);
        HudElementRegistry.replaceElement(VanillaHudElements.INFO_BAR, vanilla -> (graphics, delta) -> graphics.method_25294(
                graphics.method_51421() / 2 - 91, graphics.method_51443() - 29, graphics.method_51421() / 2 + 91,
                graphics.method_51443() - 24, 0x90000000));

        JsonObject mod = Launcher.modJson();
        LOGGER.info("Loading {} {}", mod.get("id").getAsString(), mod.get("version").getAsString());
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            try {
                Class<?> type = Class.forName(entrypoint.getAsString(), true, GameHost.class.getClassLoader());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("cannot run the client entrypoint " + entrypoint, exception);
            }
        }
        // The options are read once the mods' key bindings exist, so their saved keys apply.
        client.useGameDir(gameDir);
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.getActiveDispatcher(), null);
        client.method_1507(new class_442());
    }

    /** One game tick: queued tasks, the connection, the screen, key bindings, world time, then END_CLIENT_TICK. */
    public static void tick() {
        class_310 client = class_310.method_1551();
        client.method_5383();
        class_634 handler = client.method_1562();
        if (handler != null) {
            handler.tick();
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        } else {
            handleBindings(client);
        }
        if (client.field_1687 != null) {
            client.field_1687.time++;
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        copyPlayerMessages(client);
        class_408.countTick();
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * Draws one frame at the window's size: the game renderer (world render events when a world is
     * shown), the HUD elements in registry order, the locator dots and then the chat list when a
     * world exists (and the F3 line), then the screen.
     */
    public static BufferedImage frame() {
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        BufferedImage image = new BufferedImage(window.method_4489(), window.method_4506(), BufferedImage.TYPE_INT_RGB);
        class_332 graphics = new class_332(image, (int) window.method_4495());
        boolean world = client.field_1687 != null;
        if (world) {
            // Nothing 3D is drawn: a plain sky stands for the world.
            graphics.method_25296(0, 0, graphics.method_51421(), graphics.method_51443(), 0xFF78A7FF, 0xFFC0D8FF);
        }
        client.field_1773.method_3192(DELTA, true);
        if (world && !client.field_1690.field_1842) {
            for (HudElement element : HudElementRegistry.elements().values()) {
                element.render(graphics, DELTA);
            }
            // As in the game, the info bar element draws only the bar's background; the locator dots are drawn apart from it.
            LOCATOR_BAR.method_70868(graphics, DELTA);
            class_408.renderList(graphics, client.field_1772, graphics.method_51443(), client.field_1755 instanceof class_408);
        }
        if (world && debugLine) {
            class_746 player = client.field_1724;
            String line = String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f  rumbo %.0f°  t=%d  vértices %s  haces %d",
                    player.x, player.y, player.z, player.yaw, client.field_1687.time,
                    client.field_1773.lastSubmissions, client.field_1773.lastBeams);
            int x = graphics.method_51421() - client.field_1772.method_1727(line) - 2;
            graphics.method_25294(x - 2, 1, graphics.method_51421(), 12, 0x90000000);
            graphics.method_51433(client.field_1772, line, x, 2, 0xFFFFFFFF, false);
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25394(graphics, (int) mouseX, (int) mouseY, 0.0F);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        return image;
    }

    /** Presses and releases a key (GLFW code). */
    public static void key(int glfwKey) {
        keyDown(glfwKey);
        keyUp(glfwKey);
    }

    public static void keyDown(int glfwKey) {
        keyEvent(glfwKey, 0, true);
    }

    public static void keyUp(int glfwKey) {
        keyEvent(glfwKey, 0, false);
    }

    /** Types the text as character events. */
    public static void type(String text) {
        text.codePoints().forEach(GameHost::charEvent);
    }

    /** Left press and release at GUI coordinates. */
    public static void click(double guiX, double guiY) {
        mouseMove(guiX, guiY);
        mouseButton(0, true);
        mouseButton(0, false);
    }

    /** Right press and release where the mouse is: with no screen open, the world's use click. */
    public static void rightClick() {
        mouseButton(1, true);
        mouseButton(1, false);
    }

    /** Runs a client command as typed in chat (without the slash); returns the feedback lines. */
    public static List<String> command(String line) {
        return class_408.submit("/" + line);
    }

    /** The chat list, oldest first. */
    public static List<String> chat() {
        return class_408.lines();
    }

    // ---- input -------------------------------------------------------------------------------

    private static void keyEvent(int key, int scanCode, boolean down) {
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        boolean repeat = down && window.heldKeys.contains(key);
        if (down) {
            window.heldKeys.add(key);
        } else {
            window.heldKeys.remove(key);
        }
        class_11908 event = new class_11908(key, scanCode, modifiers(window));
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (down) {
                if (!repeat && key != -1) {
                    class_304.onKey(class_3675.class_307.field_1668.method_1447(key), true, false);
                }
                screen.method_25404(event);
            } else {
                screen.method_16803(event);
            }
        } else if (down && !repeat && key != -1) {
            if (key == 292) {
                debugLine = !debugLine;
            }
            if (key == 256 && client.field_1687 != null) {
                client.method_1507(new class_433());
            }
            // The press itself picks the hotbar slot, so a tap shorter than a tick still counts.
            if (key >= 49 && key <= 57 && client.field_1724 != null) {
                client.field_1724.method_31548().selected = key - 49;
            }
            class_304.onKey(class_3675.class_307.field_1668.method_1447(key), true, true);
        }
        if (!down && key != -1) {
            class_304.onKey(class_3675.class_307.field_1668.method_1447(key), false, false);
        }
    }

    /**
     * Only Shift, Control and Alt are reported (GLFW bits 1, 2, 4); GLFW also has bits for Super,
     * Caps Lock and Num Lock.
     */
    private static int modifiers(class_1041 window) {
        int mods = 0;
        if (window.heldKeys.contains(340) || window.heldKeys.contains(344)) mods |= 1;
        if (window.heldKeys.contains(341) || window.heldKeys.contains(345)) mods |= 2;
        if (window.heldKeys.contains(342) || window.heldKeys.contains(346)) mods |= 4;
        return mods;
    }

    private static void charEvent(int codePoint) {
        class_310 client = class_310.method_1551();
        if (client.field_1755 != null) {
            client.field_1755.method_25400(new class_11905(codePoint, modifiers(client.method_22683())));
        }
    }

    private static void mouseMove(double guiX, double guiY) {
        double dragX = guiX - mouseX;
        double dragY = guiY - mouseY;
        mouseX = guiX;
        mouseY = guiY;
        class_437 screen = class_310.method_1551().field_1755;
        if (screen != null) {
            screen.method_16014(guiX, guiY);
            if (heldButton >= 0) {
                screen.method_25403(new class_11909(guiX, guiY, heldButton), dragX, dragY);
            }
        }
    }

    private static void mouseButton(int button, boolean down) {
        class_310 client = class_310.method_1551();
        class_11909 event = new class_11909(mouseX, mouseY, button);
        class_437 screen = client.field_1755;
        if (down) {
            heldButton = button;
            class_304.onKey(class_3675.class_307.field_1672.method_1447(button), true, screen == null);
            if (screen != null && ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
                // Nothing in the mod tells a double click apart.
                screen.method_25402(event, false);
            }
        } else {
            heldButton = -1;
            if (screen != null) {
                screen.method_25406(event);
            }
            class_304.onKey(class_3675.class_307.field_1672.method_1447(button), false, false);
        }
    }

    private static void mouseWheel(double amount) {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen != null) {
            screen.method_25401(mouseX, mouseY, 0.0, amount);
        }
    }

    /**
     * With no screen open (so in a world: leaving one opens the title screen): chat keys,
     * walking and turning, world clicks.
     */
    private static void handleBindings(class_310 client) {
        boolean chat = chatKey.method_1436();
        if (chat || commandKey.method_1436()) {
            // Opening a screen drops the other queued presses.
            client.method_1507(new class_408(chat ? "" : "/"));
            return;
        }
        class_746 player = client.field_1724;
        // Left and right turn the player 6° a tick here; in the game they strafe sideways.
        if (left.method_1434()) player.yaw -= 6.0F;
        if (right.method_1434()) player.yaw += 6.0F;
        double step = (forward.method_1434() ? 0.2 : 0.0) - (back.method_1434() ? 0.2 : 0.0);
        double radians = Math.toRadians(player.yaw);
        // A wall stops each axis on its own, so the player slides along it.
        if (open(client.field_1687, player.x - Math.sin(radians) * step, player.y, player.z)) {
            player.x -= Math.sin(radians) * step;
        }
        if (open(client.field_1687, player.x, player.y, player.z + Math.cos(radians) * step)) {
            player.z += Math.cos(radians) * step;
        }
        // Only separate presses count: holding use does not repeat it, as the game does while the
        // key is held.
        while (use.method_1436()) {
            client.field_1761.interact(player);
        }
        while (attack.method_1436()) {
            client.method_1536();
        }
    }

    /** Whether the two blocks of the player's body at this position have no collision. */
    private static boolean open(class_638 world, double x, double y, double z) {
        for (int dy = 0; dy < 2; dy++) {
            class_2338 pos = new class_2338((int) Math.floor(x), (int) Math.floor(y) + dy, (int) Math.floor(z));
            if (!world.method_8320(pos).method_26220(world, pos).method_1110()) {
                return false;
            }
        }
        return true;
    }

    private static void copyPlayerMessages(class_310 client) {
        class_746 player = client.field_1724;
        if (player != chatPlayer) {
            chatPlayer = player;
            chatPlayerMessages = 0;
        }
        if (player != null) {
            while (chatPlayerMessages < player.messages.size()) {
                class_408.add(player.messages.get(chatPlayerMessages++), 0xFFFFFFFF);
            }
        }
    }

    // ---- HUD placeholders of the game's own elements -----------------------------------------

    private static void renderHotbar(class_332 graphics, class_9779 delta) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return;
        }
        int left = graphics.method_51421() / 2 - 91;
        int top = graphics.method_51443() - 22;
        graphics.method_25294(left, top, left + 182, top + 22, 0x90000000);
        for (int slot = 0; slot < 9; slot++) {
            int x = left + 1 + slot * 20;
            graphics.method_73198(x, top + 1, 20, 20, slot == player.method_31548().selected ? 0xFFFFFFFF : 0xFF606060);
            if (!player.method_31548().method_5438(slot).method_7960()) {
                graphics.method_51427(player.method_31548().method_5438(slot), x + 2, top + 3);
                graphics.method_51431(class_310.method_1551().field_1772, player.method_31548().method_5438(slot), x + 2, top + 3);
            }
        }
    }

    // ---- the window and the loop -------------------------------------------------------------

    /** Opens the window and runs the game at 20 ticks a second until the window closes or the game quits. */
    public static void main(String[] args) throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("No display: run it with a display, or under xvfb-run -a");
            System.exit(1);
        }
        start();
        class_310 client = class_310.method_1551();
        GameWindow window = new GameWindow(client.method_22683().method_4489(), client.method_22683().method_4506());
        long nextTick = System.nanoTime();
        long nextFrame = nextTick;
        while (client.isRunning()) {
            try {
                runInput();
                long now = System.nanoTime();
                if (now - nextTick > 20 * TICK_NANOS) {
                    nextTick = now;
                }
                while (now >= nextTick && client.isRunning()) {
                    tick();
                    nextTick += TICK_NANOS;
                }
                if (now >= nextFrame) {
                    window.show(frame());
                    nextFrame = now + FRAME_NANOS;
                }
            } catch (RuntimeException failure) {
                LOGGER.error("Game loop failure", failure);
            }
            long wait = Math.min(nextTick, nextFrame) - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        }
        LOGGER.info("Stopping");
        window.dispose();
        System.exit(0);
    }

    private static void runInput() {
        Runnable event;
        while ((event = INPUT.poll()) != null) {
            event.run();
        }
    }

    /** An AWT frame showing the latest frame scaled to its size; its listeners queue events for the game thread. */
    private static final class GameWindow {
        private final Frame frame = new Frame("Valtetec Client (game stand-in)");
        private volatile BufferedImage latest;
        private final Canvas canvas = new Canvas() {
            @Override
            public void update(Graphics g) {
                paint(g);
            }

            @Override
            public void paint(Graphics g) {
                BufferedImage image = latest;
                if (image != null) {
                    g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                }
            }
        };

        GameWindow(int width, int height) {
            canvas.setPreferredSize(new java.awt.Dimension(width, height));
            canvas.setFocusTraversalKeysEnabled(false);
            frame.setFocusTraversalKeysEnabled(false);
            frame.add(canvas);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    INPUT.add(() -> class_310.method_1551().method_1592());
                }
            });
            canvas.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    int newWidth = canvas.getWidth();
                    int newHeight = canvas.getHeight();
                    INPUT.add(() -> {
                        class_310 client = class_310.method_1551();
                        class_1041 window = client.method_22683();
                        if (newWidth != window.method_4489() || newHeight != window.method_4506()) {
                            window.setFramebufferSize(newWidth, newHeight);
                            client.method_15993();
                        }
                    });
                }
            });
            canvas.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int key = glfwKey(e);
                    // The AWT key code stands in for the scancode, which GLFW takes from the
                    // platform.
                    int scanCode = e.getKeyCode();
                    INPUT.add(() -> keyEvent(key, scanCode, true));
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    int key = glfwKey(e);
                    int scanCode = e.getKeyCode();
                    INPUT.add(() -> keyEvent(key, scanCode, false));
                }

                @Override
                public void keyTyped(KeyEvent e) {
                    char c = e.getKeyChar();
                    if (c != KeyEvent.CHAR_UNDEFINED && c >= 32 && c != 127) {
                        INPUT.add(() -> charEvent(c));
                    }
                }
            });
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    canvas.requestFocus();
                    int button = button(e);
                    double x = guiX(e);
                    double y = guiY(e);
                    INPUT.add(() -> {
                        mouseMove(x, y);
                        mouseButton(button, true);
                    });
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    int button = button(e);
                    double x = guiX(e);
                    double y = guiY(e);
                    INPUT.add(() -> {
                        mouseMove(x, y);
                        mouseButton(button, false);
                    });
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    double x = guiX(e);
                    double y = guiY(e);
                    INPUT.add(() -> mouseMove(x, y));
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    mouseMoved(e);
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // AWT counts a scroll down as positive and GLFW counts it as negative, hence
                    // the sign flip.
                    double amount = -e.getPreciseWheelRotation();
                    INPUT.add(() -> mouseWheel(amount));
                }
            };
            canvas.addMouseListener(mouse);
            canvas.addMouseMotionListener(mouse);
            canvas.addMouseWheelListener(mouse);
            frame.setVisible(true);
            canvas.requestFocus();
        }

        void show(BufferedImage image) {
            latest = image;
            canvas.repaint();
        }

        void dispose() {
            frame.dispose();
        }

        /** Window pixels to GUI coordinates (the framebuffer may lag a resize by a moment). */
        private double guiX(MouseEvent e) {
            class_1041 window = class_310.method_1551().method_22683();
            return e.getX() * (double) window.method_4489() / Math.max(1, canvas.getWidth()) / window.method_4495();
        }

        private double guiY(MouseEvent e) {
            class_1041 window = class_310.method_1551().method_22683();
            return e.getY() * (double) window.method_4506() / Math.max(1, canvas.getHeight()) / window.method_4495();
        }

        /**
         * Buttons past the third count as the left button here; GLFW gives them codes 3 to 7.
         */
        private static int button(MouseEvent e) {
            return switch (e.getButton()) {
                case MouseEvent.BUTTON3 -> 1;
                case MouseEvent.BUTTON2 -> 2;
                default -> 0;
            };
        }
    }

    /** GLFW key code of an AWT key event, or -1 (GLFW_KEY_UNKNOWN). */
    static int glfwKey(KeyEvent e) {
        int code = e.getKeyCode();
        boolean rightSide = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
        if ((code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) || (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)) {
            return code;
        }
        if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
            return 290 + code - KeyEvent.VK_F1;
        }
        return switch (code) {
            case KeyEvent.VK_SPACE -> 32;
            case KeyEvent.VK_QUOTE -> 39;
            case KeyEvent.VK_COMMA -> 44;
            case KeyEvent.VK_MINUS -> 45;
            case KeyEvent.VK_PERIOD -> 46;
            case KeyEvent.VK_SLASH -> 47;
            case KeyEvent.VK_SEMICOLON -> 59;
            case KeyEvent.VK_EQUALS -> 61;
            case KeyEvent.VK_OPEN_BRACKET -> 91;
            case KeyEvent.VK_BACK_SLASH -> 92;
            case KeyEvent.VK_CLOSE_BRACKET -> 93;
            case KeyEvent.VK_BACK_QUOTE -> 96;
            case KeyEvent.VK_ESCAPE -> 256;
            case KeyEvent.VK_ENTER -> e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? 335 : 257;
            case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259;
            case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262;
            case KeyEvent.VK_LEFT -> 263;
            case KeyEvent.VK_DOWN -> 264;
            case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_HOME -> 268;
            case KeyEvent.VK_END -> 269;
            case KeyEvent.VK_SHIFT -> rightSide ? 344 : 340;
            case KeyEvent.VK_CONTROL -> rightSide ? 345 : 341;
            case KeyEvent.VK_ALT -> rightSide ? 346 : 342;
            // Keys not listed, such as Insert, Page Up, Page Down, Caps Lock and the keypad
            // digits, give -1, though GLFW has codes for them.
            default -> -1;
        };
    }
}
