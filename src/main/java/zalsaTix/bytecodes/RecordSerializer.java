/*
 * Encodes a value with its TypeDescriptor and stages the bytes in the session's pendingRecords
 * map, keyed by record position, for the commit to write. serialize always takes new space from
 * the engine. rewrite and fill reuse a record's position, padding shorter bytes with zeros to its
 * length so the stored length never shrinks. finish drops whatever bytes were staged for a record.
 */
package zalsaTix.bytecodes;

import java.util.Arrays;

/**
 * Turns rows into record bytes held by a session until its commit. A new record is allocated at
 * the end of the file; a rewritten one stays in place when its bytes fit.
 */
public final class RecordSerializer {

    private final StorageEngine.Session session;

    private RecordSerializer(StorageEngine.Session session) {
        this.session = session;
    }

    public static RecordSerializer create(StorageEngine.Session session) {
        return new RecordSerializer(session);
    }

    private static byte[] encode(Object value, TypeDescriptor rd, int sizeHint) {
        // The hint only sizes the starting buffer, never below 64 bytes.
        ByteBufferStream w = new ByteBufferStream(Math.max(64, sizeHint));
        rd.write(w, value);
        // Trimmed to what was written, so the allocation matches the encoding exactly.
        return Arrays.copyOf(w.getArray(), w.getPosition());
    }

    /**
     * sizeHint is the expected length of the record's bytes, for its buffer.
     */
    public StoredRecord serialize(Object value, TypeDescriptor rd, PendingWrite out, int sizeHint) {
        byte[] bs = encode(value, rd, sizeHint);
        long pos = session.engine.allocate(bs.length);
        session.state.pendingRecords.put(pos, bs);
        return StoredRecord.of(pos, bs.length);
    }

    public StoredRecord rewrite(StoredRecord old, Object value, TypeDescriptor rd, PendingWrite out) {
        byte[] bs = encode(value, rd, old.length);
        // A longer encoding moves to a new position, and the caller must keep the returned record.
        // Example: with old length 40, 52 bytes get new space, while 30 bytes stay at the old id
        // padded to 40.
        if (bs.length > old.length) {
            long pos = session.engine.allocate(bs.length);
            session.state.pendingRecords.put(pos, bs);
            return StoredRecord.of(pos, bs.length);
        }
        session.state.pendingRecords.put(old.id, Arrays.copyOf(bs, old.length));
        return old;
    }

    public void fill(StoredRecord record, Object value, TypeDescriptor rd) {
        byte[] bs = encode(value, rd, record.length);
        if (bs.length > record.length) {
            // Unlike rewrite, fill never moves a record; a longer encoding raises instead.
            Errors.raise("Row is longer than its record: " + bs.length + " > " + record.length);
        }
        session.state.pendingRecords.put(record.id, Arrays.copyOf(bs, record.length));
    }

    public long positionOf(StoredRecord record) {
        return record.id;
    }

    /**
     * Done with a record: bytes this session had for it are not written.
     */
    public void finish(StoredRecord record) {
        // Only staged bytes go; nothing happens if none were staged.
        session.state.pendingRecords.remove(record.id);
    }
}
