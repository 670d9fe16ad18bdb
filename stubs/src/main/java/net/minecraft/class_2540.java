// Stand-in for the game's packet byte buffer (class_2540) over a byte array: length-prefixed byte arrays; see README.md.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class class_2540 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    /** An empty buffer to write into. */
    public class_2540() {
        this.in = ByteBuffer.allocate(0);
    }

    /** A buffer to read the given bytes from. */
    public class_2540(byte[] bytes) {
        this.in = ByteBuffer.wrap(bytes);
    }

    /** Writes an int length, then the bytes. */
    public class_2540 method_10813(byte[] bytes) {
        // The game writes the length as a VarInt; this stub writes four bytes.
        out.write(ByteBuffer.allocate(4).putInt(bytes.length).array(), 0, 4);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public byte[] method_10795() {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
