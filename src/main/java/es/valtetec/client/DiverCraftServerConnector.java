package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_412;

/**
 * Conexión al servidor DiverCraft iniciada desde la pantalla de título:
 * la arranca, vigila su progreso en cada tick y la abandona si tarda demasiado.
 */
@Environment(EnvType.CLIENT)
final class DiverCraftServerConnector {
    /**
     * The address is a setting, never written into the code: -Dvaltetec.server=host[:port] picks
     * the server, and without it the client tries a local one.
     */
    static final String SERVER_PROPERTY = "valtetec.server";
    private static final String DEFAULT_SERVER = "localhost";
    /** 30 seconds at 20 ticks a second. */
    private static final int TIMEOUT_TICKS = 20 * 30;

    @Environment(EnvType.CLIENT)
    enum State { IDLE, CONNECTING, CONNECTED, FAILED }

    /**
     * Static state: there is one attempt for the whole client, which the title screen polls every
     * tick.
     */
    private static State state = State.IDLE;
    private static class_412 attempt;
    private static String address;
    private static String failure;
    private static int elapsedTicks;

    private DiverCraftServerConnector() {
    }

    static String serverAddress() {
        String configured = System.getProperty(SERVER_PROPERTY);
        // A blank property counts as unset, and surrounding spaces are removed.
        return configured == null || configured.isBlank() ? DEFAULT_SERVER : configured.trim();
    }

    /** Starts a connection unless one is already under way; a second press does nothing. */
    static void connect(class_310 client) {
        // A FAILED or CONNECTED state does not block a new attempt; it is simply overwritten.
        if (state == State.CONNECTING) {
            return;
        }
        address = serverAddress();
        failure = null;
        elapsedTicks = 0;
        state = State.CONNECTING;
        // attempt is non-null exactly while the state is CONNECTING, which tick and fail rely on.
        attempt = class_412.method_36877(client, address);
    }

    static void tick(class_310 client) {
        if (state != State.CONNECTING) {
            return;
        }
        // A play network handler only exists once the server accepted the login, which is the
        // point where the game takes over and this connector has nothing left to drive.
        if (client.method_1562() != null) {
            attempt = null;
            state = State.CONNECTED;
            return;
        }
        // Checked before the timeout, so a reported failure wins when both happen on the same
        // tick.
        if (attempt.failure != null) {
            fail(attempt.failure);
            return;
        }
        // Counts only while CONNECTING. The limit is reached after 600 ticks, and the message then
        // reads "timed out after 30 s".
        if (++elapsedTicks >= TIMEOUT_TICKS) {
            fail("timed out after " + TIMEOUT_TICKS / 20 + " s");
        }
    }

    /**
     * Drops any attempt and forgets the last result. Called on disconnect, so the next visit to
     * the title screen starts clean.
     */
    static void cancel() {
        if (attempt != null) {
            attempt.cancelled = true;
        }
        attempt = null;
        failure = null;
        elapsedTicks = 0;
        state = State.IDLE;
    }

    private static void fail(String reason) {
        // Reached only from tick while CONNECTING, where attempt is never null.
        attempt.cancelled = true;
        attempt = null;
        // Kept until the next connect or cancel, so the title screen can keep showing it.
        failure = reason;
        state = State.FAILED;
    }

    static State state() {
        return state;
    }

    /** Address of the current or last attempt, or null before the first one. */
    static String address() {
        return address;
    }

    /** Why the last attempt failed, or null. */
    static String failure() {
        return failure;
    }

    static int elapsedTicks() {
        return elapsedTicks;
    }
}
