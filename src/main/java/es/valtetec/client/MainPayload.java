package es.valtetec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * The one custom payload exchanged with ValtetecCore in both directions. It carries a whole
 * {@link ValtetecProtocol} message as raw bytes; the protocol's own header, not this wrapper,
 * tells the message types apart.
 */
@Environment(EnvType.CLIENT)
public record MainPayload(byte[] data) implements class_8710 {
    /**
     * Names the channel on both sides; the namespace and path must stay as they are for the two
     * ends to match.
     */
    public static final class_2960 CHANNEL = class_2960.method_60655("valtetec_client", "main");
    public static final class_8710.class_9154<MainPayload> TYPE = new class_8710.class_9154<>(CHANNEL);
    /**
     * The message travels as one length-prefixed byte array, so the decoder takes exactly what
     * was written even if the buffer holds more.
     */
    public static final class_9139<class_2540, MainPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> buffer.method_10813(payload.data()),
            buffer -> new MainPayload(buffer.method_10795()));

    /**
     * The compact constructor also runs for payloads built by CODEC, so data is never null
     * afterwards.
     */
    public MainPayload {
        // A null message is sent as an empty one, which the receiving side rejects as too short.
        data = data == null ? new byte[0] : data;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // The same TYPE serves both directions.
        return TYPE;
    }
}
