// Stand-in for Fabric API's client play networking: plain state (channels the server opened, payloads sent, receivers); see stubs/README.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    /** Payload ids the server side has registered; canSend answers from this set. */
    public static final Set<class_8710.class_9154<?>> SERVER_CHANNELS = ConcurrentHashMap.newKeySet();
    /** Payloads sent so far, in order, until the host hands them to the server stand-in. */
    public static final List<class_8710> SENT = new CopyOnWriteArrayList<>();
    /** Receivers by payload id. */
    public static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return SERVER_CHANNELS.contains(type);
    }

    public static void send(class_8710 payload) {
        SENT.add(payload);
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver gets besides the payload (nothing here reads it). */
    public interface Context {
    }
}
