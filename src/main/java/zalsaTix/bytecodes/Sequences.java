/*
 * Keeps one counter per key in a map guarded by the instance lock, with a dirty flag that only
 * next sets. While writing a commit, StorageEngine calls takeChanges to get the serialized map and
 * clear the flag. On close it calls changed to decide whether a final write is needed, and it
 * calls load when reading the file. The key and value types that takeChanges writes must therefore
 * be the ones that load casts back.
 */
package zalsaTix.bytecodes;

import java.util.HashMap;
import java.util.Map;

/**
 * The id sequences, by key. Values taken with next persist with the next commit, or on close.
 */
public final class Sequences {

    private final HashMap<Short, Long> values = new HashMap<Short, Long>();
    private boolean dirty;

    private long take(short key, long increase) {
        Long v = values.get(key);
        // A key not yet seen counts from 0, so the first next(k, 1) returns 1 and the second
        // returns 2.
        long n = (v == null ? 0 : v) + increase;
        values.put(key, n);
        return n;
    }

    public synchronized long next(short key, long increase) {
        dirty = true;
        return take(key, increase);
    }

    /**
     * For a database that is not transactional: the value is not persisted, its file follows
     * another's.
     */
    public synchronized long nextInSession(StorageEngine.Session session, short key, long increase) {
        // Unlike next, this leaves dirty unset, so takeChanges does not report this increase.
        return take(key, increase);
    }

    synchronized boolean changed() {
        return dirty;
    }

    /**
     * The sequences' bytes when they changed since the last call, else null.
     */
    synchronized byte[] takeChanges() {
        if (!dirty) {
            return null;
        }
        dirty = false;
        HashMap<Integer, Long> m = new HashMap<Integer, Long>();
        for (Map.Entry<Short, Long> e : values.entrySet()) {
            // Keys go out as Integer because load casts each key to Integer before narrowing it
            // back to short.
            m.put((int) e.getKey(), e.getValue());
        }
        return Serializers.toBytes(m);
    }

    synchronized void load(byte[] bytes) {
        values.clear();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) Serializers.readValue(new ByteBufferStream(bytes))).entrySet()) {
            values.put(((Integer) e.getKey()).shortValue(), (Long) e.getValue());
        }
    }
}
