/*
 * Builds and parses binary messages for a client-server exchange. Every message opens with a
 * 7-byte header, written big-endian by DataOutputStream: a 4-byte magic number, a 2-byte protocol
 * version and a 1-byte message type. Requests carry nothing, one or two length-prefixed strings,
 * or, for the hello, a 64-bit nonce and a string. Replies are a handshake acknowledgement or a
 * length-prefixed UTF-8 JSON body. The handshake needs this order: newNonce, begin with that
 * value, encodeHello with the same value, then decodeHelloAck, which refuses a reply that echoes
 * any other nonce.
 */
package es.valtetec.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ValtetecProtocol {
	public static final int MAGIC = 1145914161;
	public static final int VERSION = 2;
	public static final int HELLO = 1;
	public static final int HELLO_ACK = 2;
	public static final int SYNC_DATA = 3;
	public static final int REQUEST_SYNC = 4;
	public static final int TOGGLE_TRACKING = 5;
	public static final int ACCEPT_QUEST = 6;
	public static final int MENU_OPENED = 7;
	public static final int TOGGLE_NPC_TRACKING = 8;
	public static final int REQUEST_HUD_SYNC = 9;
	public static final int HUD_SYNC_DATA = 10;
	public static final int FALNA_PREVIEW_DATA = 11;
	public static final int APPLY_FALNA_UPDATE = 12;
	public static final int FALNA_UPDATE_RESULT = 13;
	public static final int NPC_DIALOGUE = 14;
	public static final int NPC_DIALOGUE_ACTION = 15;
	public static final int PORTER_ACTION = 16;
	public static final int PORTER_ACTION_RESULT = 17;
	/**
	 * Limits count UTF-8 bytes, not characters. Short strings are capped at 256 bytes on both
	 * write and read. A JSON body may declare up to 64 KiB, but decodeJsonData first refuses any
	 * payload over 16 KiB.
	 */
	private static final int MAX_STRING_BYTES = 256;
	private static final int MAX_LONG_STRING_BYTES = 64 * 1024;
	/**
	 * Volatile, so a value stored by begin or reset on one thread is seen by decodeHelloAck on
	 * another.
	 */
	private static volatile long expectedNonce;

	private ValtetecProtocol() {
	}

	public static long newNonce() {
		return ThreadLocalRandom.current().nextLong();
	}

	public static void begin(long nonce) {
		expectedNonce = nonce;
	}

	public static void reset() {
		expectedNonce = 0;
	}

	/**
	 * Reads only the header, whose 7 bytes cover magic, version and type. A null or short payload,
	 * or one with other magic or another version, gives -1, so callers can learn the type without
	 * decoding the body.
	 */
	public static int getMessageType(byte[] payload) {
		if (payload == null || payload.length < 7) {
			return -1;
		}
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
			int magic = input.readInt();
			int protocolVersion = input.readUnsignedShort();
			return magic == MAGIC && protocolVersion == VERSION ? input.readUnsignedByte() : -1;
		} catch (IOException exception) {
			return -1;
		}
	}

	/**
	 * Writes the header, an 8-byte nonce, then a 2-byte length and the UTF-8 version string. A
	 * string over 256 bytes makes writeString throw IllegalArgumentException; that is not an
	 * IOException, so it passes the catch unchanged.
	 */
	public static byte[] encodeHello(long nonce, String clientVersion) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (DataOutputStream output = new DataOutputStream(bytes)) {
				writeHeader(output, HELLO, nonce);
				writeString(output, clientVersion);
			}
			return bytes.toByteArray();
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to encode Valtetec hello", exception);
		}
	}

	public static byte[] encodeRequestSync() {
		return encodeEmptyMessage(REQUEST_SYNC);
	}

	public static byte[] encodeRequestHudSync() {
		return encodeEmptyMessage(REQUEST_HUD_SYNC);
	}

	public static byte[] encodeApplyFalnaUpdate(String operationToken) {
		return encodeStringMessage(APPLY_FALNA_UPDATE, operationToken);
	}

	public static byte[] encodeNpcDialogueAction(String sessionId, String action) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (DataOutputStream output = new DataOutputStream(bytes)) {
				output.writeInt(MAGIC);
				output.writeShort(VERSION);
				output.writeByte(NPC_DIALOGUE_ACTION);
				writeString(output, sessionId);
				writeString(output, action);
			}
			return bytes.toByteArray();
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to encode NPC dialogue action", exception);
		}
	}

	public static byte[] encodePorterAction(String action) {
		return encodeStringMessage(PORTER_ACTION, action);
	}

	/**
	 * The result is exactly 7 bytes; unlike encodeHello, no nonce follows the header.
	 */
	private static byte[] encodeEmptyMessage(int messageType) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (DataOutputStream output = new DataOutputStream(bytes)) {
				output.writeInt(MAGIC);
				output.writeShort(VERSION);
				output.writeByte(messageType);
			}
			return bytes.toByteArray();
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to encode Valtetec request", exception);
		}
	}

	public static byte[] encodeToggleTracking(String questId) {
		return encodeStringMessage(TOGGLE_TRACKING, questId);
	}

	public static byte[] encodeAcceptQuest(String questId) {
		return encodeStringMessage(ACCEPT_QUEST, questId);
	}

	public static byte[] encodeMenuOpened(String menuId) {
		return encodeStringMessage(MENU_OPENED, menuId);
	}

	public static byte[] encodeToggleNpcTracking(String npcId) {
		return encodeStringMessage(TOGGLE_NPC_TRACKING, npcId);
	}

	/**
	 * Example: value "abc" gives the 7 header bytes, a 2-byte length of 3 and the three bytes, 12
	 * bytes in all.
	 */
	private static byte[] encodeStringMessage(int messageType, String value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (DataOutputStream output = new DataOutputStream(bytes)) {
				output.writeInt(MAGIC);
				output.writeShort(VERSION);
				output.writeByte(messageType);
				writeString(output, value);
			}
			return bytes.toByteArray();
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to encode Valtetec message", exception);
		}
	}

	/**
	 * Magic, type and nonce are checked before the body is read, then trailing bytes, and the
	 * version last. A reply with compatible false may carry another version, so the server can
	 * still report its version and message. A reply that claims compatibility with a version other
	 * than VERSION is refused. Every failure surfaces as IllegalArgumentException.
	 */
	public static HelloAck decodeHelloAck(byte[] payload) {
		if (payload.length > 16 * 1024) {
			throw new IllegalArgumentException("Payload is too large");
		}
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
			int magic = input.readInt();
			int protocolVersion = input.readUnsignedShort();
			int messageType = input.readUnsignedByte();
			long nonce = input.readLong();
			if (magic != MAGIC) {
				throw new IllegalArgumentException("Unknown protocol magic");
			}
			if (messageType != HELLO_ACK) {
				throw new IllegalArgumentException("Unexpected message type " + messageType);
			}
			if (nonce != expectedNonce) {
				throw new IllegalArgumentException("Handshake nonce does not match");
			}
			boolean compatible = input.readBoolean();
			String serverVersion = readString(input);
			String message = readString(input);
			// Extra bytes after the two strings fail the handshake instead of being ignored.
			if (input.available() != 0) {
				throw new IllegalArgumentException("Trailing data in handshake response");
			}
			if (compatible && protocolVersion != VERSION) {
				throw new IllegalArgumentException("Server accepted an unsupported protocol version");
			}
			return new HelloAck(protocolVersion, compatible, serverVersion, message);
		} catch (EOFException exception) {
			throw new IllegalArgumentException("Truncated handshake response", exception);
		} catch (IOException exception) {
			throw new IllegalArgumentException("Invalid handshake response", exception);
		}
	}

	public static String decodeSyncData(byte[] payload) {
		return decodeJsonData(payload, SYNC_DATA);
	}

	public static String decodeHudSyncData(byte[] payload) {
		return decodeJsonData(payload, HUD_SYNC_DATA);
	}

	public static String decodeFalnaPreviewData(byte[] payload) {
		return decodeJsonData(payload, FALNA_PREVIEW_DATA);
	}

	public static String decodeFalnaUpdateResult(byte[] payload) {
		return decodeJsonData(payload, FALNA_UPDATE_RESULT);
	}

	public static String decodeNpcDialogue(byte[] payload) {
		return decodeJsonData(payload, NPC_DIALOGUE);
	}

	public static String decodePorterActionResult(byte[] payload) {
		return decodeJsonData(payload, PORTER_ACTION_RESULT);
	}

	/**
	 * After the header comes a 4-byte signed length and exactly that many UTF-8 bytes. Requiring
	 * the length to equal the bytes left refuses both truncated and padded bodies. Example: a
	 * 100-byte JSON body arrives as 7 + 4 + 100 = 111 bytes and passes only if the length reads
	 * 100.
	 */
	private static String decodeJsonData(byte[] payload, int expectedMessageType) {
		if (payload == null || payload.length > 16 * 1024) {
			throw new IllegalArgumentException("Payload is too large");
		}
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
			int magic = input.readInt();
			int protocolVersion = input.readUnsignedShort();
			int messageType = input.readUnsignedByte();
			if (magic != MAGIC || messageType != expectedMessageType) {
				throw new IllegalArgumentException("Invalid sync packet header");
			}
			if (protocolVersion != VERSION) {
				throw new IllegalArgumentException("Unsupported sync protocol version");
			}
			int length = input.readInt();
			if (length < 0 || length > MAX_LONG_STRING_BYTES || length != input.available()) {
				throw new IllegalArgumentException("Invalid sync JSON length: " + length);
			}
			return new String(input.readNBytes(length), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			throw new IllegalArgumentException("Failed to decode sync data", exception);
		}
	}

	private static void writeHeader(DataOutputStream output, int messageType, long nonce) throws IOException {
		output.writeInt(MAGIC);
		output.writeShort(VERSION);
		output.writeByte(messageType);
		output.writeLong(nonce);
	}

	/**
	 * Because the limit is 256, the unsigned 2-byte prefix cannot overflow. Example: "é" is one
	 * character but two UTF-8 bytes, so its prefix is 2.
	 */
	private static void writeString(DataOutputStream output, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > MAX_STRING_BYTES) {
			throw new IllegalArgumentException("Protocol string is too long");
		}
		output.writeShort(bytes.length);
		output.write(bytes);
	}

	/**
	 * Checking against available() before reading stops readNBytes from quietly returning fewer
	 * bytes than declared at the end of the payload.
	 */
	private static String readString(DataInputStream input) throws IOException {
		int length = input.readUnsignedShort();
		if (length > MAX_STRING_BYTES || length > input.available()) {
			throw new IllegalArgumentException("Invalid protocol string length");
		}
		return new String(input.readNBytes(length), StandardCharsets.UTF_8);
	}

	/**
	 * Holds the result of a handshake that passed every check; protocolVersion equals VERSION
	 * whenever compatible is true.
	 */
	@Environment(EnvType.CLIENT)
	public record HelloAck(int protocolVersion, boolean compatible, String serverVersion, String message) {
	}
}
