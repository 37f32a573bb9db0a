/*
 * Holds the 64-byte header block kept at offset Start and can turn it into a commit log that
 * writes the block back to that offset. Long values are read and written in place at byte
 * positions within the block.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.bytecodes.ByteBufferStream;
import zalsaTix.bytecodes.CommitLog;

public final class HeaderInfo {

    // 64 bytes
    public final byte[] Buffer;
    public static final int MaxLength = 64;
    public static final int Start = 450;

    /**
     * Keeps the given array, so writeLong changes the caller's bytes.
     */
    public HeaderInfo(byte[] bs) {
        Buffer = bs;
    }

    public HeaderInfo() {
        this(new byte[MaxLength]);
    }

    /**
     * The log holds a single write of all MaxLength bytes at Start; it is serialized, then trimmed
     * to the written length.
     */
    public BoxData asBoxData() {
        CommitLog log = new CommitLog(Socket.Empty());
        log.addWrite(Start, MaxLength, Buffer, 0);
        ByteBufferStream cw = new ByteBufferStream(512);
        log.writeTo(cw);
        byte[] bs = new byte[cw.getPosition()];
        System.arraycopy(cw.getArray(), 0, bs, 0, bs.length);
        return new BoxData(bs);
    }

    /**
     * A negative position counts from the end, so -8 becomes 56, the last 8-byte slot.
     */
    public void writeLong(int pos, long v) {
        if (pos < 0) {
            pos += MaxLength;
        }
        ByteBufferStream cw = new ByteBufferStream(Buffer);
        cw.seek(pos);
        cw.writeLong(v);
    }

    /**
     * Takes negative positions the same way as writeLong, so -8 reads the long written there.
     */
    public long readLong(int pos) {
        if (pos < 0) {
            pos += MaxLength;
        }
        ByteBufferStream cw = new ByteBufferStream(Buffer);
        cw.seek(pos);
        return cw.readLong();
    }
}
