/*
 * Collects one commit's changes and turns them into the byte form that FileLayer applies and
 * replays. While a transaction runs, addWrite copies each physical write into values, and
 * addEntity records table-level actions that point at byte ranges; the pending maps and
 * pendingData hold its working state. writeTo serializes the log and parse reads it back in the
 * same order. combine merges several serialized logs, and Records.find recovers a value's bytes
 * from the writes by its ValueRef.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.VEntity;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * What one commit changes: the transaction's state while it runs, then the log it commits. The
 * log's bytes are its socket, its physical writes, and, with a journal, the entities (table,
 * action, key, ValueRef) whose values are found in the writes.
 */
public final class CommitLog {

    /**
     * Bytes written at a file position.
     */
    public static final class Record {

        /**
         * Absolute file offset of the first byte. The byte array is kept by reference, so toBytes
         * returns that same array.
         */
        public final long position;
        private final byte[] bytes;

        public Record(long position, byte[] bytes) {
            this.position = position;
            this.bytes = bytes;
        }

        /**
         * Gives this record; a buffer, when given, takes its bytes too.
         */
        public Record read(ByteBufferStream buffer) {
            // With a null buffer this is a plain accessor.
            if (buffer != null) {
                buffer.writeBytes(bytes);
            }
            return this;
        }

        public byte[] toBytes() {
            return bytes;
        }
    }

    public static final class Records extends SimpleList<Record> {

        private static final long serialVersionUID = 1L;

        /**
         * The bytes of a value, from the last write that holds them.
         */
        public Record find(ValueRef ref) {
            // Scans from the newest write back, so when a later write covered the value's range,
            // its bytes win. A write qualifies only if it holds the whole range: a write at 100 of
            // 50 bytes and a ref at 120 of 20 give off 20 and 20+20 <= 50, so bytes 20..39 are
            // copied. A ref of 40 bytes at 120 gives 60 > 50, and that write is skipped.
            for (int i = size() - 1; i >= 0; i--) {
                Record w = get(i);
                long off = ref.appID - w.position;
                if (off >= 0 && off + ref.length <= w.bytes.length) {
                    byte[] bs = new byte[ref.length];
                    System.arraycopy(w.bytes, (int) off, bs, 0, bs.length);
                    // The result is a new record positioned at the value's own start and holding a
                    // copy, so the log's writes are not shared with it.
                    return new Record(ref.appID, bs);
                }
            }
            // Reached when no single write covers the whole range, including a value that spans
            // two writes; it throws IllegalStateException.
            return Errors.failWith("no value at " + ref.appID);
        }
    }

    /**
     * Null for a log parsed from bytes written without a socket; a leading flag in the bytes
     * records which case applies.
     */
    public Socket socket;
    public final Records values = new Records();
    /**
     * Stays null until the first addEntity; writeTo counts null as zero entities.
     */
    public SimpleList<VEntity> entities;

    public String errorMessage;
    public boolean schemaChanged;
    /** Row bytes this transaction wrote, by position. */
    public HashMap<Long, byte[]> pendingRecords = new HashMap<Long, byte[]>();
    /** B-tree pages this commit changed, by position. */
    public HashMap<Long, DataPage<TableHandle.Entry>> pendingIndexes = new HashMap<Long, DataPage<TableHandle.Entry>>();
    /** The schema this transaction builds, when it changes one. */
    public Schema pendingData;

    public CommitLog(Socket socket) {
        this.socket = socket;
    }

    /**
     * Copies the slice, so the caller may reuse buffer afterwards. Writes are kept in call order,
     * which find's newest-first scan and FileLayer's in-order apply rely on.
     */
    public void addWrite(long position, int length, byte[] buffer, int offset) {
        byte[] bs = new byte[length];
        System.arraycopy(buffer, offset, bs, 0, length);
        values.add(new Record(position, bs));
    }

    public void addEntity(String table, ActionType action, Object key, ValueRef ref) {
        if (entities == null) {
            entities = new SimpleList<VEntity>();
        }
        // Length is taken from the ref, so the ref must not be null.
        VEntity<Object, ValueRef> e = new VEntity<Object, ValueRef>();
        e.TableName = table;
        e.ActionType = action;
        e.Key = key;
        e.Value = ref;
        e.Length = ref.length;
        entities.add(e);
    }

    public void writeTo(ByteBufferStream w) {
        // Layout: a boolean socket flag, then the UUID and the two addresses when present. Next
        // comes an int count with each write's position, length and bytes, then an int count with
        // each entity's table, action, key, appID and length. parse must read in exactly this
        // order.
        w.writeBoolean(socket != null);
        if (socket != null) {
            w.writeUUID(socket.ID);
            w.writeLong(socket.SourceAddress);
            w.writeLong(socket.DestAddress);
        }
        w.writeInt(values.size());
        for (Record r : values) {
            w.writeLong(r.position);
            w.writeInt(r.bytes.length);
            w.writeBytes(r.bytes);
        }
        // A count of zero is written instead of being left out, so a reader that expects entities
        // always finds a count.
        w.writeInt(entities == null ? 0 : entities.size());
        if (entities != null) {
            for (VEntity e : entities) {
                ValueRef ref = (ValueRef) e.Value;
                w.writeString(e.TableName);
                w.writeActionType(e.ActionType);
                Serializers.writeValue(w, e.Key);
                w.writeLong(ref.appID);
                w.writeInt(ref.length);
            }
        }
    }

    public byte[] toBytes() {
        // The copy keeps only the bytes up to getPosition, so the result is exactly the serialized
        // size.
        ByteBufferStream w = new ByteBufferStream(1024);
        writeTo(w);
        return Arrays.copyOf(w.getArray(), w.getPosition());
    }

    /**
     * With withEntities false, parsing stops after the writes and reads no entity count;
     * FileLayer.open uses this when it replays the swap buffer, where only the writes are applied.
     */
    public static CommitLog parse(byte[] data, boolean withEntities) {
        ByteBufferStream r = new ByteBufferStream(data);
        CommitLog log = new CommitLog(null);
        if (r.readBoolean()) {
            UUID id = r.readUUID();
            long src = r.readLong();
            // The destination is read inside the call after src, which keeps the written order of
            // source, then destination.
            log.socket = Socket.Create(id, src, r.readLong());
        }
        for (int i = r.readInt(); i > 0; i--) {
            long pos = r.readLong();
            // The inner readInt is evaluated first, so the length comes off the stream before the
            // bytes, as writeTo put them.
            log.values.add(new Record(pos, r.readBytes(r.readInt())));
        }
        for (int i = withEntities ? r.readInt() : 0; i > 0; i--) {
            String table = r.readString();
            ActionType action = r.readActionType();
            Object key = Serializers.readValue(r);
            long appID = r.readLong();
            // appID is read before the length for the same reason, matching the written order.
            log.addEntity(table, action, key, new ValueRef(appID, r.readInt()));
        }
        return log;
    }

    /**
     * One log holding the writes and entities of several, in their order.
     */
    public static CommitLog combine(byte[][] logs) {
        // Each input is parsed with its entities, and the last non-null socket wins. Logs A with
        // S1, B with none and C with S2 give S2; A and B alone keep S1. Writes are appended in
        // input order, so a later log's writes override earlier ones when applied.
        CommitLog all = new CommitLog(null);
        for (byte[] data : logs) {
            CommitLog log = parse(data, true);
            all.socket = log.socket == null ? all.socket : log.socket;
            all.values.addAll(log.values);
            if (log.entities != null) {
                for (VEntity e : log.entities) {
                    all.addEntity(e.TableName, e.ActionType, e.Key, (ValueRef) e.Value);
                }
            }
        }
        return all;
    }
}
