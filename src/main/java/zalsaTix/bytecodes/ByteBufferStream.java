/*
 * Reads and writes primitives, strings, UUIDs, dates, big numbers and ranges through one
 * ByteBuffer in its default big-endian order, with one cursor shared by reads and writes. A stream
 * over an existing array keeps its size, while one built from a size grows on demand because each
 * write calls reserve first. A seek past capacity is held in positionOverride until the next
 * reserve grows the buffer, so callers can skip ahead of the written data. Reads do no growth or
 * extra bounds handling.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.IO.IBStream;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

public final class ByteBufferStream implements BoxReader, BoxWriter {

    /**
     * Only size-built streams grow; for a wrapped array reserve does nothing, and a write past its
     * end fails inside ByteBuffer.
     */
    final boolean growable;
    ByteBuffer buffer;

    public ByteBufferStream(byte[] barray) {
        this.buffer = ByteBuffer.wrap(barray);
        this.growable = false;
    }

    public ByteBufferStream(int initDataSize) {
        this.buffer = ByteBuffer.allocate(initDataSize);
        this.growable = true;
    }

    @Override
    public final int getPosition() {
        return positionOverride == -1 ? buffer.position() : positionOverride;
    }

    // Holds a position beyond the current capacity until the buffer grows.
    private int positionOverride = -1;

    @Override
    public final void seek(int offset) {
        // ByteBuffer.position cannot go past capacity, so targets at or beyond it are parked in
        // the override instead.
        if (offset >= buffer.capacity()) {
            positionOverride = offset;
        } else {
            positionOverride = -1;
            buffer.position(offset);
        }
    }

    @Override
    public final int currentPosition() {
        return getPosition();
    }

    @Override
    public final byte[] getArray() {
        // This is the live backing array, and a write that grows the buffer replaces it, so a
        // reference kept from before points at the old bytes.
        return buffer.array();
    }

    @Override
    public final void reserve(int offsetSize) {
        if (growable) {
            // Uses the override when set, so a far seek followed by a write grows the buffer to
            // cover the gap. Example: capacity 100, seek(150), reserve(4) gives destLen 154, a new
            // capacity of 308 and position 150.
            int p = getPosition();
            int destLen = p + offsetSize;
            if (destLen >= buffer.capacity()) {

                // A registered cache slot has its name logged with the old and new sizes, then the
                // name and the slot are both cleared, so a named stream's resize is logged once.
                if (cacheSlot != -1) {
                    String name = StreamNames.names[cacheSlot];
                    if (name != null) {
                        Diagnostics.log.resized(name, buffer.capacity(), destLen * 2);
                        StreamNames.names[cacheSlot] = null;
                    }
                    cacheSlot = -1;
                }
                ByteBuffer nbuffer = ByteBuffer.allocate(destLen * 2);
                // Copies the whole old capacity, not just up to the cursor, so bytes written
                // beyond it before a seek back are kept.
                System.arraycopy(buffer.array(), 0, nbuffer.array(), 0, buffer.capacity());
                nbuffer.position(p);
                buffer = nbuffer;
                positionOverride = -1;
            }
        }
    }

    private int cacheSlot = -1;

    public final void setCacheSlot(int cacheSlot) {
        this.cacheSlot = cacheSlot;
    }

    @Override
    public final void writeDouble(double v) {
        reserve(8);
        buffer.putDouble(v);
    }

    @Override
    public final double readDouble() {
        return buffer.getDouble();
    }

    @Override
    public final void writeFloat(float v) {
        reserve(4);
        buffer.putFloat(v);
    }

    @Override
    public final float readFloat() {
        return buffer.getFloat();
    }

    @Override
    public final void writeBoolean(boolean v) {
        reserve(1);
        buffer.put(v ? (byte) 1 : (byte) 0);
    }

    @Override
    public final boolean readBoolean() {
        // Only the byte 1 reads as true; any other value reads as false.
        if (buffer.get() == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void writeByte(byte v) {
        reserve(1);
        buffer.put(v);
    }

    @Override
    public final byte readByte() {
        return buffer.get();
    }

    @Override
    public final void writeBytes(byte[] arr) {
        writeBytesRange(arr, 0, arr.length);
    }

    @Override
    public final void writeBytesRange(byte[] arr, int o, int l) {
        reserve(l);
        buffer.put(arr, o, l);
    }

    @Override
    public final void readBytesInto(byte[] arr, int off, int len) {
        buffer.get(arr, off, len);
    }

    @Override
    public final void writeShorts(short[] ss, int off, int len) {
        if (len == 0) {
            return;
        }
        // Room is reserved, then the bytes go straight into the backing array and seek moves the
        // cursor; array indexes equal buffer positions because allocate and wrap give an array
        // offset of zero.
        reserve(len * 2);
        int index = getPosition();
        byte[] d = buffer.array();
        int end = off + len;
        for (int i = off; i < end; i++) {
            short s = ss[i];
            d[index++] = (byte) ((s >>> 8) & 0xFF);
            d[index++] = (byte) (s & 0xFF);
        }
        seek(index);
    }

    // Reads big-endian shorts until a zero terminator and returns how many were read.
    @Override
    public final int readShorts(short[] v, final int pos) {
        int i = getPosition();
        byte[] d = buffer.array();
        int count = 0;
        while (true) {
            // The zero terminator is consumed too: bytes 00 05 00 07 00 00 store 5 and 7 at v[pos]
            // and v[pos+1], return 2 and move the cursor 6 bytes. There is no bound check, so the
            // data must hold a zero short before the array ends.
            short t = (short) ((d[i++] & 0xFF) << 8 | ((d[i++] & 0xFF)));
            if (t == 0) {
                break;
            } else {
                v[pos + count] = t;
                count++;
            }
        }
        seek(i);
        return count;
    }

    @Override
    public final byte[] readBytes(final int length) {
        byte[] rtv = new byte[length];
        readBytesInto(rtv, 0, length);
        return rtv;
    }

    @Override
    public final void writeChar(char v) {
        reserve(2);
        buffer.putChar(v);
    }

    @Override
    public final char readChar() {
        return buffer.getChar();
    }

    @Override
    public final void writeShort(short v) {
        reserve(2);
        buffer.putShort(v);
    }

    @Override
    public final short readShort() {
        return buffer.getShort();
    }

    @Override
    public final void writeInt(int v) {
        reserve(4);
        buffer.putInt(v);
    }

    @Override
    public final int readInt() {
        return buffer.getInt();
    }

    @Override
    public final void writeLong(long v) {
        reserve(8);
        buffer.putLong(v);
    }

    @Override
    public final long readLong() {
        return buffer.getLong();
    }

    private static String charset = "UTF-16BE";

    @Override
    public final void writeString(String v) throws RuntimeException {
        // The length prefix also marks the case: -1 for null, 0 for empty, else the UTF-16BE byte
        // count, so "ab" is written as 4 followed by 4 bytes.
        if (v == null) {
            writeInt(-1);
            return;
        } else if (v.length() == 0) {
            writeInt(0);
            return;
        }

        try {
            final byte[] bytes = v.getBytes(charset);
            writeInt(bytes.length);
            writeBytesRange(bytes, 0, bytes.length);
        } catch (Exception ex) {
            Errors.rethrow(ex);
        }
    }

    @Override
    public final String readString() throws RuntimeException {
        int len = readInt();
        if (len > 0) {
            try {
                // Decodes straight from the backing array at the cursor, then advances by hand
                // because this String constructor leaves the buffer position alone. Any negative
                // length, not only -1, reads as null.
                String rtv = new String(buffer.array(), buffer.position(), len, charset);
                buffer.position(buffer.position() + len);
                return rtv;
            } catch (Exception ex) {
                return Errors.rethrow(ex);
            }
        } else if (len == 0) {
            return "";
        }
        return null;
    }

    @Override
    public final void writeUUID(UUID uid) {
        reserve(16);
        // Most significant half first; readUUID reads them in the same order because Java
        // evaluates constructor arguments left to right.
        buffer.putLong(uid.getMostSignificantBits());
        buffer.putLong(uid.getLeastSignificantBits());
    }

    @Override
    public final UUID readUUID() {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    @Override
    public final void writeDate(Date date) {
        writeLong(date.getTime());
    }

    @Override
    public final Date readDate() {
        return new Date(readLong());
    }

    @Override
    public final void writeBigInteger(BigInteger v) {
        byte[] b = v.toByteArray();
        // Reserves the 4-byte length and the two's-complement bytes together, before both puts.
        reserve(4 + b.length);
        buffer.putInt(b.length);
        buffer.put(b);
    }

    @Override
    public final BigInteger readBigInteger() {
        int len = buffer.getInt();
        return new BigInteger(readBytes(len));
    }

    @Override
    public final void writeBigDecimal(BigDecimal v) {
        // Unscaled value, then scale: 12.34 becomes length 2, bytes 04 D2, then scale 2, ten bytes
        // in all.
        writeBigInteger(v.unscaledValue());
        writeInt(v.scale());
    }

    @Override
    public final BigDecimal readBigDecimal() {
        return new BigDecimal(readBigInteger(), readInt());
    }

    @Override
    public final boolean writeBooleanValue(boolean v) {
        writeBoolean(v);
        return v;
    }

    @Override
    public final boolean readFlag() {
        return readBoolean();
    }

    public final void writeActionType(ActionType a) {
        writeByte(a.Ord);
    }

    public final ActionType readActionType() {
        byte m = readByte();
        return ActionType.Values[m];
    }

    @Override
    public final void writeDataType(DataType dm) {

        writeByte(dm.code);
    }

    @Override
    public final DataType readDataType() {
        byte m = readByte();
        return DataType.byCode[m];
    }

    @Override
    public final void writeRange(Segment seg) {
        reserve(8 + 4);
        buffer.putLong(seg.position);
        buffer.putInt(seg.length);
    }

    @Override
    public final Segment readRange() {
        return Segment.of(readLong(), readInt());
    }

    public final Integer readIntFrom(long pos, IBStream sm) {
        reserve(4);
        // reserve makes room for the source to fill four bytes at the cursor, which readInt then
        // decodes and passes over; on a short read null is returned and the cursor stays where it
        // was.
        if (sm.Read(pos, buffer.array(), getPosition(), 4) == 4) {
            return readInt();
        }
        return null;
    }

    public static void putLongInto(long v, byte[] d, int pos) {
        ByteBuffer b = ByteBuffer.wrap(d);
        b.position(pos);
        b.putLong(v);
    }

    /**
     * Copies a pending large-field range into the output; no table has large fields.
     */
    public static void copyTo(ByteBufferStream output, long position, int size) {
        Errors.notSupported();
    }
}
