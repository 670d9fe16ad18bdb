// Plain stand-in of the game server's ValtetecCore plug-in: the server end of the mod's channel, in this process.
package host.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per connection, started by the connect stand-in (class_412) with the settings as
 * they are at that moment. It reads the client's messages (ValtetecProtocol's encoders are the
 * spec) and answers in the layouts the client's decoders read. Settings, system properties:
 * <ul>
 * <li>{@value #REFUSE}=true: the hello is answered with compatible=false;</li>
 * <li>{@value #MALFORMED_ACK}=true: the hello is answered with a truncated acknowledgement;</li>
 * <li>{@value #NO_CHANNEL}=true: the channel is not registered, so the client cannot send;</li>
 * <li>{@value #CHANNEL_AFTER_TICKS}=N: the channel is registered N server ticks after the join
 *     (none before).</li>
 * </ul>
 */
public final class ValtetecCore {
    public static final String REFUSE = "valtetec.core.refuse";
    public static final String MALFORMED_ACK = "valtetec.core.malformedAck";
    public static final String NO_CHANNEL = "valtetec.core.noChannel";
    public static final String CHANNEL_AFTER_TICKS = "valtetec.core.channelAfterTicks";
    /** The plug-in's channel: the id of the client's MainPayload. */
    public static final class_2960 CHANNEL = class_2960.method_60655("valtetec_client", "main");

    // The server's own copy of the protocol numbers (the client's ValtetecProtocol has the same).
    static final int MAGIC = 1145914161;
    static final int VERSION = 2;
    static final int HELLO = 1;
    static final int HELLO_ACK = 2;
    static final int SYNC_DATA = 3;
    static final int REQUEST_SYNC = 4;
    static final int TOGGLE_TRACKING = 5;
    static final int ACCEPT_QUEST = 6;
    static final int MENU_OPENED = 7;
    static final int TOGGLE_NPC_TRACKING = 8;
    static final int REQUEST_HUD_SYNC = 9;
    static final int HUD_SYNC_DATA = 10;
    static final int APPLY_FALNA_UPDATE = 12;
    static final int NPC_DIALOGUE_ACTION = 15;
    static final int PORTER_ACTION = 16;
    private static final Logger LOGGER = LoggerFactory.getLogger("ValtetecCore");

    private final boolean refuse;
    private final boolean malformedAck;
    /** Ticks after the join at which the channel appears; -1 never. */
    private final int channelAfterTicks;
    private final CoreState state;
    private boolean channelOpen;
    private boolean handshaken;
    private int ticks;
    private final CoreDialogues dialogues;
    private final CorePorter porter = new CorePorter();
    /** Messages the server sends on its own (not replies), in wire form; the connection takes them each tick. */
    private final List<byte[]> sent = new ArrayList<>();

    private ValtetecCore(boolean refuse, boolean malformedAck, int channelAfterTicks, CoreState state) {
        this.refuse = refuse;
        this.malformedAck = malformedAck;
        this.channelAfterTicks = channelAfterTicks;
        this.state = state;
        this.channelOpen = channelAfterTicks == 0;
        this.dialogues = new CoreDialogues(state, message -> sent.add(new class_2540().method_10813(message).toByteArray()));
    }

    /** Starts the plug-in for one connection: settings read now, state fresh from the file. */
    public static ValtetecCore start() {
        int after = Integer.getInteger(CHANNEL_AFTER_TICKS, -1);
        if (after < 0) {
            after = Boolean.getBoolean(NO_CHANNEL) ? -1 : 0;
        }
        ValtetecCore core = new ValtetecCore(Boolean.getBoolean(REFUSE), Boolean.getBoolean(MALFORMED_ACK),
                after, CoreState.load());
        LOGGER.info("ValtetecCore {} started (refuse={}, malformedAck={}, channel {})", core.state.serverVersion(),
                core.refuse, core.malformedAck,
                after == 0 ? "registered" : after < 0 ? "not registered" : "after " + after + " ticks");
        return core;
    }

    public CoreState state() {
        return state;
    }

    public CoreDialogues dialogues() {
        return dialogues;
    }

    /** What the server sent on its own since the last call, oldest first. */
    public List<byte[]> takeSent() {
        List<byte[]> taken = List.copyOf(sent);
        sent.clear();
        return taken;
    }

    /** Whether the server has registered this channel (what the client's canSend answers from). */
    public boolean hasChannel(class_2960 channel) {
        return channelOpen && CHANNEL.equals(channel);
    }

    /** One server tick. */
    public void tick() {
        ticks++;
        dialogues.tick();
        if (!channelOpen && channelAfterTicks > 0 && ticks >= channelAfterTicks) {
            channelOpen = true;
            LOGGER.info("Channel {} registered after {} ticks", CHANNEL, ticks);
        }
    }

    /**
     * Takes one payload as it arrives on the wire (the payload codec's bytes: a length-prefixed
     * message) and returns the replies in the same form, in order.
     */
    public List<byte[]> receive(byte[] wire) {
        List<byte[]> replies = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(new class_2540(wire).method_10795()))) {
            in.readInt(); // MAGIC
            int version = in.readUnsignedShort();
            int type = in.readUnsignedByte();
            if (type == HELLO) {
                replies.add(hello(in.readLong(), readString(in), version));
            } else if (version != VERSION || !handshaken) {
                LOGGER.warn("Ignored message type {} (protocol v{}, handshake {})", type, version,
                        handshaken ? "done" : "missing");
            } else {
                handle(type, in, replies);
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Rejected a malformed client message: {}", exception.toString());
        }
        List<byte[]> wires = new ArrayList<>(replies.size());
        for (byte[] reply : replies) {
            wires.add(new class_2540().method_10813(reply).toByteArray());
        }
        return wires;
    }

    private void handle(int type, DataInputStream in, List<byte[]> replies) throws IOException {
        switch (type) {
            case REQUEST_SYNC -> replies.add(json(SYNC_DATA, state.syncJson()));
            case REQUEST_HUD_SYNC -> replies.add(json(HUD_SYNC_DATA, state.hudSyncJson()));
            case TOGGLE_TRACKING, ACCEPT_QUEST, TOGGLE_NPC_TRACKING -> {
                String id = readString(in);
                boolean changed = type == TOGGLE_TRACKING ? state.toggleTracking(id)
                        : type == ACCEPT_QUEST ? state.acceptQuest(id) : state.toggleNavigation(id);
                LOGGER.info("Message {} for {}: {}", type, id, changed ? "applied" : "nothing to change");
                replies.add(json(SYNC_DATA, state.syncJson()));
            }
            case MENU_OPENED -> CoreFalna.menuOpened(state, readString(in), replies);
            case APPLY_FALNA_UPDATE -> CoreFalna.apply(state, readString(in), replies);
            case PORTER_ACTION -> replies.add(porter.action(state, readString(in)));
            case NPC_DIALOGUE_ACTION -> dialogues.action(readString(in), readString(in));
            default -> LOGGER.warn("Ignored unknown message type {}", type);
        }
    }

    /** HELLO_ACK: header, the hello's nonce, compatible, server version, message. */
    private byte[] hello(long nonce, String clientVersion, int clientProtocol) throws IOException {
        boolean compatible = !refuse && clientProtocol == VERSION;
        String message = compatible ? "Bienvenido a DiverCraft"
                : "Versión de cliente no admitida: " + clientVersion + " (protocolo v" + clientProtocol + ")";
        handshaken = compatible && !malformedAck;
        LOGGER.info("Hello from client {} (protocol v{}): {}", clientVersion, clientProtocol,
                malformedAck ? "answering with a malformed acknowledgement" : compatible ? "compatible" : "refused");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = header(bytes, HELLO_ACK)) {
            out.writeLong(nonce);
            out.writeBoolean(compatible);
            if (!malformedAck) {
                writeString(out, state.serverVersion());
                writeString(out, message);
            }
        }
        return bytes.toByteArray();
    }

    /** A JSON message: header, int length, the UTF-8 bytes. */
    static byte[] json(int type, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = header(bytes, type)) {
            out.writeInt(body.length);
            out.write(body);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    private static DataOutputStream header(ByteArrayOutputStream bytes, int type) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeShort(VERSION);
        out.writeByte(type);
        return out;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readUnsignedShort()), StandardCharsets.UTF_8);
    }
}
