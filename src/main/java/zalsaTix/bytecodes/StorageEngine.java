/*
 * Runs the file storage of one database: a bump allocator for space, a cache of committed index
 * pages, and a commit path serialized by commitLock. A Session's commit runs the caller's change,
 * its action and the commit of each index it built. write then turns the CommitLog into file
 * writes that end with a new header, and writeFile applies them in order through a TurnSequencer.
 * load reads the header back and publishes the stored schema and sequences, so header and load
 * must keep their fields in the same order. A failed file write stores its exception in
 * context.shutdown, and every later write refuses to run.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.Replication.HeaderInfo;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.zalsaTixVersion;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage of one opened database: its file, header, allocation and B-tree pages, and the
 * commits, one at a time.
 */
public final class StorageEngine implements StorageContext, Disposable {

    public abstract static class CommitAction {

        public abstract CommitResult commit();
    }

    /**
     * One transaction's view of the storage: the rows it wrote, the state it commits.
     */
    public final class Session implements Disposable {

        public final Socket socket;
        public final ByteBufferStream output = new ByteBufferStream(64);
        public boolean hasPendingWrites;
        final StorageEngine engine = StorageEngine.this;
        /**
         * Set by createState; journal and read dereference it, so createState must run before
         * either of them.
         */
        CommitLog state;
        /** Indexes this session builds for a schema change. */
        final SimpleList<TableHandle> built = new SimpleList<TableHandle>();
        private boolean closed;

        Session(Socket socket) {
            this.socket = socket;
        }

        public CommitLog createState() {
            state = new CommitLog(socket);
            return state;
        }

        /**
         * Logs a row action for the journal; its value is found in the commit's writes.
         */
        public void journal(String table, ActionType action, Row r) {
            // A single-column key is logged as its one value rather than as a one-item array, and
            // FNoneObject.Value is logged as null.
            Object k = r.getKey();
            if (k instanceof Object[] && ((Object[]) k).length == 1) {
                k = ((Object[]) k)[0];
            }
            StoredRecord rec = r.getRecord();
            state.addEntity(table, action, k == FNoneObject.Value ? null : k, new ValueRef(rec.id, rec.length));
        }

        public byte[] read(StoredRecord r) {
            // Records written in this transaction are served from its pending map, because they
            // reach the file only when the commit is written.
            byte[] b = state.pendingRecords == null ? null : state.pendingRecords.get(r.id);
            return b != null ? b : file.read(r.id, r.length);
        }

        public CommitResult commit(CommitLog state, CommitAction op, Executable change) {
            return StorageEngine.this.commit(this, state, op, change);
        }

        /**
         * Applies other databases' logs to this one.
         */
        public CommitResult commitState(CommitLog log) {
            synchronized (commitLock) {
                // Writes the log, then rereads header, schema and sequences, all under commitLock
                // so that no local commit interleaves.
                writeFile(log);
                load();
            }
            return CommitResult.OK;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                context.boxCount.decrementAndGet();
            }
        }
    }

    private static final int HeaderLength = HeaderInfo.Start;

    final DatabaseContext context;
    final FileLayer file;
    final Object commitLock = new Object();
    private final TurnSequencer sequencer = new TurnSequencer();
    private final HashMap<Long, DataPage<TableHandle.Entry>> pages = new HashMap<Long, DataPage<TableHandle.Entry>>();
    /**
     * The number of the last written commit. write increments it and TableHandle.commit stamps
     * entries with its value plus one, so both must run within the same hold of commitLock.
     */
    long commitNumber;
    /**
     * The first free byte: allocate moves it forward and the header persists it.
     */
    private long end = 1024;
    private String creator;
    /**
     * Where the schema and sequence bytes lie; a zero length means nothing is stored there, which
     * load checks for sequences.
     */
    private Segment schemaAt = Segment.of(0, 0);
    private Segment sequencesAt = Segment.of(0, 0);

    StorageEngine(DatabaseContext context, FileLayer file) {
        this.context = context;
        this.file = file;
    }

    Session openSession(Socket socket) {
        return new Session(socket);
    }

    synchronized long allocate(int length) {
        // Returns the old end and moves end forward by the aligned length, so each block starts
        // where the previous block's aligned size ended.
        long p = end;
        end += Alignment.align(length);
        return p;
    }

    DataPage<TableHandle.Entry> page(long position, FixedCodec<TableHandle.Entry> codec) {
        // Committed pages are cached by position, and a miss reads and decodes the page's aligned
        // size from the file. TableHandle writes to forWrite pages in the commit's pendingIndexes,
        // and write puts those into this map after the file write.
        synchronized (pages) {
            DataPage<TableHandle.Entry> p = pages.get(position);
            if (p == null) {
                int len = Alignment.align(DataPage.sizeOf(codec));
                p = new DataPage<TableHandle.Entry>(TableHandle.Entry.class, codec, Segment.of(position, len));
                p.load(new ByteBufferStream(file.read(position, len)));
                pages.put(position, p);
            }
            return p;
        }
    }

    /**
     * A new file: its first commit writes the header and an empty schema.
     */
    void create() {
        creator = context.getConfig().GetDataBaseCreater();
        // An empty Socket and a fresh Schema as pendingData make write store the schema and header
        // for the first time.
        CommitLog log = new CommitLog(Socket.Empty());
        log.pendingData = new Schema();
        synchronized (commitLock) {
            write(log);
        }
    }

    /**
     * Reads the header, the schema and the sequences from the file.
     */
    void load() {
        ByteBufferStream r = new ByteBufferStream(file.read(0, HeaderLength));
        // The file must open with an int equal to twice the marker's length; after a seek back to
        // offset 0, the marker string itself must match.
        if (r.readInt() != GlobalDatabaseConfig.C.zalsaTix.length() * 2) {
            Errors.raise("Not a database file: " + context.name);
        }
        r.seek(0);
        if (!GlobalDatabaseConfig.C.zalsaTix.equals(r.readString())) {
            Errors.raise("Not a database file: " + context.name);
        }
        // Skips the version int that header writes after the marker.
        r.readInt();
        creator = r.readString();
        end = r.readLong();
        commitNumber = r.readLong();
        schemaAt = r.readRange();
        sequencesAt = r.readRange();
        context.getSchemaManager().publish(Schema.fromBytes(file.read(schemaAt.position, schemaAt.length)));
        if (sequencesAt.length > 0) {
            context.getSequences().load(file.read(sequencesAt.position, sequencesAt.length));
        }
        // Cached pages may predate what was just read, so the cache is emptied and pages reload
        // from the file on demand.
        synchronized (pages) {
            pages.clear();
        }
    }

    private byte[] header() {
        ByteBufferStream w = new ByteBufferStream(HeaderLength);
        w.writeString(GlobalDatabaseConfig.C.zalsaTix);
        w.writeInt(zalsaTixVersion.Version());
        w.writeString(creator);
        w.writeLong(end);
        w.writeLong(commitNumber);
        w.writeRange(schemaAt);
        w.writeRange(sequencesAt);
        return Arrays.copyOf(w.getArray(), w.getPosition());
    }

    CommitResult commit(Session s, CommitLog state, CommitAction op, Executable change) {
        synchronized (commitLock) {
            // The change, the action, the index commits and the write all happen under one lock,
            // so each index replays on the latest tree and the stamped version matches
            // commitNumber.
            if (change != null) {
                change.Exe();
            }
            CommitResult r = op.commit();
            // Index commits stop at the first failure, and that index's name and error go into the
            // log's errorMessage; nothing is written unless every step returns OK.
            for (int i = 0; r == CommitResult.OK && i < s.built.size(); i++) {
                TableHandle t = s.built.get(i);
                r = t.commit();
                if (r != CommitResult.OK) {
                    state.errorMessage = t.getName() + ": " + ErrorText.describe(t.getLastError());
                }
            }
            if (r == CommitResult.OK) {
                write(state);
            }
            return r;
        }
    }

    private Segment store(CommitLog log, byte[] bs) {
        // The bytes go to newly allocated space, and the returned segment becomes the new location
        // recorded in the header.
        long pos = allocate(bs.length);
        log.addWrite(pos, bs.length, bs, 0);
        return Segment.of(pos, bs.length);
    }

    /**
     * Turns a commit's state into its log (records, pages, schema, sequences, header), writes it
     * and publishes its pages and schema. Runs under the commit lock.
     */
    private void write(final CommitLog log) {
        // The steps run in a fixed order: records, index pages, schema, sequences, and the header
        // last, built after every allocation so its end and ranges cover them.
        for (Map.Entry<Long, byte[]> e : log.pendingRecords.entrySet()) {
            log.addWrite(e.getKey(), e.getValue().length, e.getValue(), 0);
        }
        ByteBufferStream scratch = new ByteBufferStream(4096);
        for (DataPage<TableHandle.Entry> p : log.pendingIndexes.values()) {
            // Each pending page is saved through a shared scratch buffer, and every segment it
            // reports becomes a write in the log.
            p.save(this, scratch).forEachSegment(new SegmentSink() {
                @Override
                public void write(long position, byte[] bytes, int offset, int length) {
                    log.addWrite(position, length, bytes, offset);
                }
            });
        }
        if (log.pendingData != null) {
            schemaAt = store(log, log.pendingData.toBytes());
        }
        byte[] seq = context.getSequences().takeChanges();
        if (seq != null) {
            sequencesAt = store(log, seq);
        }
        commitNumber++;
        byte[] h = header();
        log.addWrite(0, h.length, h, 0);
        writeFile(log);
        // Pages and schema are published only after writeFile returns, so a failed write leaves
        // the page cache and the schema manager unchanged.
        synchronized (pages) {
            pages.putAll(log.pendingIndexes);
        }
        if (log.pendingData != null) {
            context.getSchemaManager().publish(log.pendingData);
        }
    }

    /**
     * File writes and recycler calls go in commit order; a failed write stops the database.
     */
    private void writeFile(final CommitLog log) {
        if (context.shutdown != null) {
            Errors.raise("Database stopped: " + context.shutdown);
        }
        try {
            sequencer.ordered(new Task<CommitResult>() {
                @Override
                public CommitResult call() {
                    file.write(log);
                    return CommitResult.OK;
                }
            }).call();
        } catch (RuntimeException e) {
            context.shutdown = e;
            throw e;
        }
    }

    /**
     * Writes the sequences that changed since the last commit.
     */
    @Override
    public void close() {
        synchronized (commitLock) {
            // An empty log still writes the changed sequences and a header holding their new
            // range; a stopped database skips this and only closes the file.
            if (context.shutdown == null && context.getSequences().changed()) {
                write(new CommitLog(Socket.Empty()));
            }
            file.close();
        }
    }
}
