// Stand-in for Minecraft's FriendlyByteBuf, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/** A growable in-memory byte buffer: written values are read back in the same order. */
public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    private DataInputStream in() {
        // Reads use a copy made at the first read, so later writes are never read back; a Netty
        // buffer interleaves them.
        if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return in;
    }

    private interface Read<T> {
        T read() throws IOException;
    }

    private interface Write {
        void write() throws IOException;
    }

    private FriendlyByteBuf write(Write w) {
        try {
            w.write();
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private <T> T read(Read<T> r) {
        try {
            return r.read();
        } catch (IOException e) {
            // Past the end this throws IllegalStateException; Netty throws
            // IndexOutOfBoundsException.
            throw new IllegalStateException("Read past the end of the buffer", e);
        }
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        return write(() -> out.writeBoolean(v));
    }

    public boolean readBoolean() {
        return read(() -> in().readBoolean());
    }

    public FriendlyByteBuf writeInt(int v) {
        return write(() -> out.writeInt(v));
    }

    public int readInt() {
        return read(() -> in().readInt());
    }

    public FriendlyByteBuf writeVarInt(int v) {
        // Four fixed bytes here, not the real one-to-five-byte VarInt.
        return writeInt(v);
    }

    public int readVarInt() {
        return readInt();
    }

    public FriendlyByteBuf writeLong(long v) {
        return write(() -> out.writeLong(v));
    }

    public long readLong() {
        return read(() -> in().readLong());
    }

    public FriendlyByteBuf writeDouble(double v) {
        return write(() -> out.writeDouble(v));
    }

    public double readDouble() {
        return read(() -> in().readDouble());
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, Short.MAX_VALUE);
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] data = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The length is a four-byte int here; the real buffer writes a VarInt.
        writeInt(data.length);
        return write(() -> out.write(data));
    }

    public String readUtf() {
        return readUtf(Short.MAX_VALUE);
    }

    public String readUtf(int maxLength) {
        byte[] data = new byte[readInt()];
        read(() -> {
            in().readFully(data);
            return null;
        });
        String s = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

}
