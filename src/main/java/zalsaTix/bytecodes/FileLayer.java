/*
 * Owns every stream of one database file. Reads go through a bounded least-recently-used cache of
 * fixed-size blocks, and each write applies a commit's records to the ReadWrite stream and also
 * copies them into the cached blocks, so later reads see them without going back to disk. open
 * replays a complete log left in the swap buffer before returning the layer. A write notifies the
 * recycler, stages the log in the swap buffer when the file is large enough, applies it, then
 * clears the buffer.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;
import zalsaTix.LocalServer.Replication.QBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The streams of one database file: a ReadWrite stream, ReadStreamCount Read streams, the swap
 * buffer, and a block cache that serves every read and takes every write.
 */
public final class FileLayer implements Disposable {

    /**
     * Block size in bytes, cast from the config's long; a position p splits into block index p /
     * BLOCK and offset p % BLOCK.
     */
    private static final int BLOCK = (int) GlobalDatabaseConfig.C.CacheLength2Block;

    private final DatabaseConfig config;
    private final String name;
    private final IBoxRecycler recycler;
    private IBStream writer;
    private IBStream[] readers;
    private IBStream swap;
    private int nextReader;
    /**
     * Access-ordered, so each get moves a block to the end, and removeEldestEntry drops the least
     * recently used block once more than max are held.
     */
    private final LinkedHashMap<Long, byte[]> blocks;

    private FileLayer(DatabaseConfig config, String name, IBoxRecycler recycler) {
        this.config = config;
        this.name = name;
        this.recycler = recycler;
        // Cache capacity in blocks, never below one: CacheLength 10000 with BLOCK 4096 gives 2
        // blocks, and a CacheLength below one block still gives 1.
        final long max = Math.max(1, config.CacheLength / BLOCK);
        blocks = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
                return size() > max;
            }
        };
        // One ReadWrite stream takes every write; ReadStreamCount may be zero, and then the writer
        // also serves reads.
        writer = config.CreateStream(name, StreamAccess.ReadWrite);
        readers = new IBStream[config.ReadStreamCount];
        for (int i = 0; i < readers.length; i++) {
            readers[i] = config.CreateStream(name, StreamAccess.Read);
        }
    }

    /**
     * Opens the file; a full log left in the swap buffer is applied again.
     */
    public static FileLayer open(DatabaseConfig config, String name, IBoxRecycler recycler) {
        FileLayer f = new FileLayer(config, name, recycler);
        // Recovery runs only with SwapType.Last and an existing buffer, and it finishes before the
        // caller gets the layer.
        if (config.GetSwapType() == SwapType.Last && config.ExistsStream(QBuffer.GetBufferName(name))) {
            IBStream s = f.swapStream();
            long len = s.Length();
            // The buffer holds a 4-byte length followed by the log; fewer than 4 bytes means there
            // is nothing to read.
            if (len >= 4) {
                byte[] head = new byte[4];
                s.Read(0, head, 0, 4);
                int n = new ByteBufferStream(head).readInt();
                // The log is replayed only if it is complete: a header of 200 in a 150-byte buffer
                // fails 150 >= 204, and that partial log is dropped.
                if (n > 0 && len >= 4 + n) {
                    byte[] data = new byte[n];
                    s.Read(4, data, 0, n);
                    // Only the writes are parsed and applied; the recycler is not called again,
                    // because apply bypasses write.
                    f.apply(CommitLog.parse(data, false));
                }
            }
            // Truncated whether or not a log was replayed, so a later open does not apply it
            // again.
            s.SetLength(0);
        }
        return f;
    }

    /**
     * Opened lazily; close disposes it only if it was opened.
     */
    private IBStream swapStream() {
        if (swap == null) {
            swap = config.CreateStream(QBuffer.GetBufferName(name), StreamAccess.ReadWrite);
        }
        return swap;
    }

    /**
     * A new file: nothing written yet.
     */
    public boolean isNew() {
        // Checks the writer's length, which apply grows before writing, so a file counts as new
        // only until its first apply.
        return writer.Length() == 0;
    }

    /**
     * When Read streams exist they serve reads, so their length decides how much of a block is
     * loaded from the file.
     */
    private long dataLength() {
        return readers.length > 0 ? readers[0].Length() : writer.Length();
    }

    /**
     * Writes a commit's log: the recycler gets it first, then the swap buffer when the file is
     * large enough, then the file.
     */
    public void write(CommitLog log) {
        // Serialized once, outside the lock; the recycler and the swap buffer get the same bytes.
        byte[] data = log.toBytes();
        if (recycler instanceof IBoxRecycler2) {
            ((IBoxRecycler2) recycler).onReceiving(log.socket);
        }
        // The recycler gets the log before the lock is taken and before the file changes; if it
        // throws, the write stops with nothing applied.
        if (recycler != null) {
            recycler.onReceived(log.socket, new BoxData(data));
        }
        synchronized (this) {
            // Staging happens only with SwapType.Last once the file has reached SwapFileBuffer
            // bytes; with SwapFileBuffer 1048576, a 600000-byte file is written directly.
            boolean swapped = config.GetSwapType() == SwapType.Last && writer.Length() >= config.SwapFileBuffer;
            if (swapped) {
                // Same layout that open reads back: a 4-byte length, then the log. It is flushed
                // before apply, so a stop partway through apply leaves a complete log to replay.
                ByteBufferStream w = new ByteBufferStream(data.length + 4);
                w.writeInt(data.length);
                w.writeBytes(data);
                swapStream().Write(0, w.getArray(), 0, data.length + 4);
                swap.Flush();
            }
            apply(log);
            if (swapped) {
                // Cleared only after apply returns, so the buffer holds a log only while the file
                // may be partly written.
                swap.SetLength(0);
            }
        }
        // Notified after apply has flushed the writer, with the lock released.
        if (recycler instanceof IBoxRecycler2) {
            ((IBoxRecycler2) recycler).onFlushed(log.socket);
        }
    }

    private synchronized void apply(CommitLog log) {
        for (CommitLog.Record r : log.values) {
            byte[] bs = r.toBytes();
            long end = r.position + bs.length;
            if (end > writer.Length()) {
                // The file grows to the next multiple of FileIncSize that covers the write: with
                // FileIncSize 1024 and a write ending at 1500, the length becomes 2523/1024*1024 =
                // 2048. A FileIncSize of 0 or less counts as 1, which grows the file to the exact
                // end.
                long inc = Math.max(1, config.FileIncSize);
                writer.SetLength((end + inc - 1) / inc * inc);
            }
            // Each record's Write is bracketed by BeginWrite and EndWrite with the record's
            // position and length.
            writer.BeginWrite(r.position, bs.length);
            writer.Write(r.position, bs, 0, bs.length);
            writer.EndWrite();
            // Copies the record into every block it spans, loading an uncached block first, and p
            // jumps to the next block boundary each round. With BLOCK 4096, a 100-byte record at
            // 4050 puts 46 bytes into block 0 at offset 4050, then p becomes 4096 and 54 bytes go
            // into block 1 at offset 0.
            for (long p = r.position; p < end; p = (p / BLOCK + 1) * BLOCK) {
                byte[] b = block(p / BLOCK);
                int n = (int) Math.min(end - p, BLOCK - p % BLOCK);
                System.arraycopy(bs, (int) (p - r.position), b, (int) (p % BLOCK), n);
            }
        }
        // Flushed once per log, after all its records are written.
        writer.Flush();
    }

    /**
     * Returns the cached block or loads it; bytes past the data length stay zero, so with a
     * 5000-byte file and BLOCK 4096, block 1 loads 904 bytes and the rest stays zero.
     */
    private byte[] block(long index) {
        byte[] b = blocks.get(index);
        if (b == null) {
            b = new byte[BLOCK];
            long pos = index * BLOCK;
            int n = (int) Math.min(BLOCK, dataLength() - pos);
            if (n > 0) {
                // Read streams are used in turn by a counter taken modulo their number.
                IBStream s = readers.length > 0 ? readers[nextReader++ % readers.length] : writer;
                // A Read may return fewer bytes than asked, so this loops until n bytes are in; a
                // count of zero or less ends the loop early and leaves the rest zero.
                for (int off = 0, r; off < n; off += r) {
                    r = s.Read(pos + off, b, off, n - off);
                    if (r <= 0) {
                        break;
                    }
                }
            }
            // Cached even when nothing was read, so a block past the end of the file is a zero
            // block until a write fills it.
            blocks.put(index, b);
        }
        return b;
    }

    public synchronized void read(long position, byte[] buffer, int offset, int length) {
        long end = position + length;
        // Works block by block like apply, so one read may span several blocks, each taken through
        // the cache.
        for (long p = position; p < end; p = (p / BLOCK + 1) * BLOCK) {
            int n = (int) Math.min(end - p, BLOCK - p % BLOCK);
            System.arraycopy(block(p / BLOCK), (int) (p % BLOCK), buffer, offset + (int) (p - position), n);
        }
    }

    public synchronized byte[] read(long position, int length) {
        byte[] bs = new byte[length];
        read(position, bs, 0, length);
        return bs;
    }

    @Override
    public synchronized void close() {
        // Disposer returns null, so each field is cleared as its stream is closed; the block cache
        // is left as it is.
        writer = Disposer.dispose(writer);
        for (int i = 0; i < readers.length; i++) {
            readers[i] = Disposer.dispose(readers[i]);
        }
        swap = Disposer.dispose(swap);
    }
}
