/*
 * Reads through an IBStream and turns direct references into BEntity records and the fixed header
 * block into a HeaderInfo. close disposes the stream and clears the field.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.DirectRef;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.bytecodes.Disposer;

import java.io.Closeable;

public final class IBStreamReader implements Closeable {

    IBStream stream;

    public IBStreamReader(IBStream _stream) {
        stream = _stream;
    }

    /**
     * A negative count, such as -1 at end of stream, is reported as 0.
     */
    public final int read(long position, byte[] buffer, int offset, int count) {
        int rcnt = stream.Read(position, buffer, offset, count);
        return rcnt < 0 ? 0 : rcnt;
    }

    /**
     * A null reference, or one with a length below 1, gives null. Otherwise the entity reads
     * length bytes at the address and ignores short reads, so any bytes not read stay zero.
     */
    public final BEntity read(DirectRef dref) {
        if (dref == null || dref.length < 1) {
            return null;
        }
        BEntity e = new BEntity();
        e.AppID = dref.address;
        e.Length = dref.length;
        e.Value = new byte[e.Length];
        read(e.AppID, e.Value, 0, e.Length);
        return e;
    }

    /**
     * Reads the MaxLength bytes at HeaderInfo.Start.
     */
    public final HeaderInfo readHeaderInfo() {
        byte[] b = new byte[HeaderInfo.MaxLength];
        read(HeaderInfo.Start, b, 0, b.length);
        return new HeaderInfo(b);
    }

    public final long length() {
        return stream.Length();
    }

    @Override
    public void close() {
        stream = Disposer.dispose(stream);
    }
}
