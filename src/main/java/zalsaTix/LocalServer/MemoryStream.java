/*
 * Fixed view of a slice (index, length) of a byte array with value semantics: equality and hash
 * codes compare the slice bytes, while ordering compares their formatted strings.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ObjectFormatter;

import java.util.Arrays;

public final class MemoryStream implements Comparable<MemoryStream> {

    static final byte[] emptyBuffer = new byte[0];
    private final byte[] buffer;
    public final int index;
    public final int length;

    public MemoryStream() {
        this(emptyBuffer);
    }

    public MemoryStream(byte[] _buffer) {
        this(_buffer, 0, _buffer.length);
    }

    /**
     * A null buffer becomes the shared empty array. Index and count are not checked, so a bad
     * range fails later in toArray.
     */
    public MemoryStream(byte[] _buffer, int _index, int _count) {
        if (_buffer == null) {
            _buffer = emptyBuffer;
        }
        buffer = _buffer;
        index = _index;
        length = _count;
    }

    /**
     * Each call copies the slice, so equals and hashCode allocate on every call.
     */
    public final byte[] toArray() {
        byte[] bs = new byte[length];
        System.arraycopy(buffer, index, bs, 0, length);
        return bs;
    }

    @Override
    public String toString() {
        return ObjectFormatter.bytesToString(toArray());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MemoryStream && Arrays.equals(this.toArray(), ((MemoryStream) obj).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toArray());
    }

    /**
     * Orders by ObjectFormatter's string form, which need not match byte order.
     */
    @Override
    public int compareTo(MemoryStream o) {
        return toString().compareTo(o.toString());
    }

    public static class helper {

        /**
         * Returns the whole backing array, not the slice, so callers must apply index and length
         * themselves.
         */
        public static byte[] getBuffer(MemoryStream ms) {
            return ms.buffer;
        }
    }
}
