// Stand-in for Fabric API's client play networking: payloads go through their codecs to the play network handler (class_634); see README.md.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** True while connected to a server that has registered the payload's channel. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        class_634 handler = class_310.method_1551().method_1562();
        return handler != null && handler.serverHasChannel(type.id());
    }

    /**
     * Encodes the payload with its client-to-server codec and hands the bytes to the connection (the
     * mod asks canSend first); like Fabric's, it may be called from any thread: off the game thread
     * the bytes go over on the next tick.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(class_8710 payload) {
        class_634 handler = class_310.method_1551().method_1562();
        class_8710.class_9154<?> type = payload.method_56479();
        class_9139 codec = PayloadTypeRegistry.playC2S().codec(type);
        class_2540 buffer = new class_2540();
        codec.encode(buffer, payload);
        byte[] bytes = buffer.toByteArray();
        if (class_310.method_1551().isOnGameThread()) {
            handler.sendToServer(bytes);
        } else {
            class_310.method_1551().execute(() -> handler.sendToServer(bytes));
        }
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /**
     * Called by the play network handler for each payload from the server, on the game thread:
     * decodes it with its server-to-client codec and gives it to the registered receiver.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_2960 channel, byte[] bytes) {
        class_8710.class_9154<?> type = new class_8710.class_9154<>(channel);
        class_8710 payload = PayloadTypeRegistry.playS2C().codec(type).decode(new class_2540(bytes));
        ((PlayPayloadHandler) RECEIVERS.get(type)).receive(payload, new Context() {
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver gets besides the payload (nothing here reads it). */
    public interface Context {
    }
}
