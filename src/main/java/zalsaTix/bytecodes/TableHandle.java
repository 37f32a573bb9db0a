/*
 * Keeps a transaction's index changes in pending, keyed by ORDER, each with the tree version it
 * expects, and keeps in versions the versions that find saw. find, scan and remove read the
 * committed tree under commitLock through locate, with pending laid over it so the transaction
 * sees its own writes. commit runs under the same lock. It checks each pending key against the
 * tree, then writes it through locate in write mode, which registers touched pages in the
 * session's pendingIndexes and splits full pages on the way down. Entries are stamped with
 * commitNumber + 1, the number the engine's write then assigns.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.OverLimitedException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One index as a transaction sees it: a B+tree of DataPage pages, plus this transaction's own
 * changes, which its reads see and its commit replays on the latest tree.
 */
public final class TableHandle {

    /**
     * An index entry: its key, and the record it points to; an inner page's entry has length 0
     * and points to a child page.
     */
    public static final class Entry {

        public final Object[] key;
        public final long position;
        public final int length;

        Entry(Object[] key, long position, int length) {
            this.key = key;
            this.position = position;
            this.length = length;
        }

        @Override
        public String toString() {
            return Arrays.toString(key);
        }
    }

    /**
     * Writes an entry at a fixed size: each key column as a null flag and its value padded to its
     * width, then the record's position and length.
     */
    static final class EntryCodec implements FixedCodec<Entry> {

        private final TableInfo.Column[] columns;
        private final boolean withPosition;
        private final int size;

        EntryCodec(TableInfo.Index index) {
            columns = index.columns;
            withPosition = index.appendsPosition();
            // The record's position (8) and length (4) make 12, and an appended position key adds
            // its null flag and a long, 9 more. Each column then adds its flag and width, so one
            // Int column without an appended position takes 12 + 1 + 4 = 17 bytes.
            int s = withPosition ? 9 + 12 : 12;
            for (TableInfo.Column c : columns) {
                s += 1 + width(c);
            }
            size = s;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public Entry read(BoxReader r) {
            // The key has one more slot when the index appends the record position, which is read
            // after the columns as a Long.
            Object[] key = new Object[columns.length + (withPosition ? 1 : 0)];
            for (int i = 0; i < columns.length; i++) {
                key[i] = readFixed(r, columns[i].type, columns[i].length);
            }
            if (withPosition) {
                key[columns.length] = readFixed(r, DataType.Long, 0);
            }
            return new Entry(key, r.readLong(), r.readInt());
        }

        @Override
        public void write(BoxWriter w, Entry e) {
            // The order must match read: columns, the appended position, then the record's
            // position and length.
            for (int i = 0; i < columns.length; i++) {
                writeFixed(w, columns[i].type, columns[i].length, e.key[i]);
            }
            if (withPosition) {
                writeFixed(w, DataType.Long, 0, e.key[columns.length]);
            }
            w.writeLong(e.position);
            w.writeInt(e.length);
        }
    }

    /**
     * The bytes a key column takes in an entry.
     */
    static int width(TableInfo.Column c) {
        switch (c.type) {
            case Boolean:
            case Byte:
                return 1;
            case Char:
            case Short:
                return 2;
            case Int:
            case Float:
                return 4;
            case Long:
            case Double:
            case Date:
                return 8;
            case UUID:
                return 16;
            case String:
                // A String column holds a 2-byte length and two bytes per char up to its declared
                // length, so length 5 takes 12 bytes.
                return 2 + 2 * c.length;
            default:
                return Errors.raise(c.type + " can't be in an index: " + c.name);
        }
    }

    private static void writeFixed(BoxWriter w, DataType t, int length, Object v) {
        // This Column exists only so that width can compute the slot size.
        TableInfo.Column c = new TableInfo.Column("", t, length, 0);
        w.writeBoolean(v != null);
        if (v == null) {
            // A null still fills the full width with zeros, so every entry keeps the codec's size.
            w.writeBytes(new byte[width(c)]);
            return;
        }
        if (t != DataType.String) {
            Serializers.writeBody(w, t, v);
            return;
        }
        String s = (String) v;
        // Writes the char count, then the chars, then zero padding for the unused chars: "abc" in
        // a length-5 column takes 2 + 6 + 4 bytes.
        w.writeShort((short) s.length());
        for (int i = 0; i < s.length(); i++) {
            w.writeChar(s.charAt(i));
        }
        w.writeBytes(new byte[2 * (length - s.length())]);
    }

    private static Object readFixed(BoxReader r, DataType t, int length) {
        if (!r.readBoolean()) {
            // Skips the zero-filled body that a null value was written with.
            r.seek(r.getPosition() + width(new TableInfo.Column("", t, length, 0)));
            return null;
        }
        if (t != DataType.String) {
            return Serializers.readBody(r, t);
        }
        char[] cs = new char[r.readShort()];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = r.readChar();
        }
        // Skips the padding after the chars, so the reader lands on the next field.
        r.seek(r.getPosition() + 2 * (length - cs.length));
        return new String(cs);
    }

    /**
     * Orders keys column by column, as Values.compare does; a shorter key that is a prefix of a
     * longer one comes first.
     */
    static final Comparator<Object[]> ORDER = new Comparator<Object[]>() {
        @Override
        public int compare(Object[] a, Object[] b) {
            for (int i = 0; i < a.length && i < b.length; i++) {
                int c = Values.compare(a[i], b[i], false);
                if (c != 0) {
                    return c;
                }
            }
            // Equal prefixes order by length, so [1] comes before [1, 2]; keys of equal length
            // with all columns equal compare as equal.
            return a.length - b.length;
        }
    };

    private static final Comparer<Entry> ENTRIES = new Comparer<Entry>() {
        @Override
        public int compare(Entry a, Entry b) {
            return ORDER.compare(a.key, b.key);
        }
    };

    /**
     * These values are negative, and no stored version is: entries are stamped with commitNumber +
     * 1 and inner pointers with 0.
     */
    private static final long NEW = -1;
    /**
     * GONE marks the removal of a key the tree did not hold; commit then finds no slot and returns
     * Conflict.
     */
    private static final long GONE = -2;
    /**
     * TWICE marks a key put twice in one transaction, which commit reports as a duplicate.
     */
    private static final long TWICE = -3;

    /**
     * A change of this transaction: the entry to put (null removes) and the version the tree must
     * still hold, or NEW when the key must be absent.
     */
    private static final class Change {

        final Entry entry;
        final long expected;

        Change(Entry entry, long expected) {
            this.entry = entry;
            this.expected = expected;
        }
    }

    /**
     * The result of locate: the page, the 1-based slot where the key is or would be inserted, and
     * whether the key is there.
     */
    private static final class Slot {

        final DataPage<Entry> page;
        final int position;
        final boolean found;

        Slot(DataPage<Entry> page, int position, boolean found) {
            this.page = page;
            this.position = position;
            this.found = found;
        }
    }

    final TableInfo.Index index;
    private final StorageEngine.Session session;
    /**
     * Keyed by ORDER, so commit replays changes in key order and scan can lay them over the tree
     * by key.
     */
    private final TreeMap<Object[], Change> pending = new TreeMap<Object[], Change>(ORDER);
    /**
     * The version of each key as find last read it, which remove uses as the expected version.
     */
    private final TreeMap<Object[], Long> versions = new TreeMap<Object[], Long>(ORDER);
    private boolean dirty;
    private String lastError;

    TableHandle(TableInfo.Index index, StorageEngine.Session session) {
        this.index = index;
        this.session = session;
    }

    public String getName() {
        return index.name;
    }

    public Object getLastError() {
        return lastError;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void flush() {
        dirty = false;
    }

    public void flushAll() {
        dirty = false;
    }

    private Object typed(TableInfo.Column c, Object v) {
        // The value is converted to the column's class first. A string longer than the column's
        // declared length is rejected, since its fixed-width slot has room only for that many
        // chars.
        v = Serializers.convert(v, c.type.type);
        if (v instanceof String && ((String) v).length() > c.length) {
            throw new OverLimitedException(c.name + " is longer than " + c.length + ": " + v);
        }
        return v;
    }

    /**
     * A key as the caller gives it (one value, Object[] for a composite key, or the row itself),
     * typed.
     */
    Object[] normalize(Object key) {
        // A key whose DataType is Map is taken as a whole row, and its key columns are read out
        // through keyOf.
        if (key != null && DataType.of(key.getClass()) == DataType.Map) {
            return (Object[]) keyOf(key);
        }
        Object[] k = key instanceof Object[] ? (Object[]) key : new Object[]{key};
        // A composite key must give exactly one value per index column; a single value counts as
        // one.
        if (k.length != index.columns.length) {
            Errors.raise("Key of " + index.name + " needs " + index.columns.length + " values");
        }
        Object[] r = new Object[k.length];
        for (int i = 0; i < k.length; i++) {
            r[i] = typed(index.columns[i], k[i]);
        }
        return r;
    }

    /**
     * The index key of a row (a bean or a map).
     */
    public Object keyOf(Object value) {
        PropertyAccessor pa = PropertyAccessor.of(value.getClass());
        Object[] k = new Object[index.columns.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = typed(index.columns[i], pa.get(value, index.columns[i].name));
        }
        return k;
    }

    /**
     * The index key out of a map of column id to value.
     */
    public Object keyFromMap(HashMap<Integer, Object> map) {
        Object[] k = new Object[index.columns.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = typed(index.columns[i], map.get(index.columns[i].id));
        }
        return k;
    }

    private Object[] treeKey(Object key, StoredRecord r) {
        // A Map key is read as column id to value. When the index appends the position, the record
        // id becomes the last column, so rows with equal column values stay distinct in the tree.
        Object[] k = key instanceof Map ? (Object[]) keyFromMap((HashMap<Integer, Object>) key) : normalize(key);
        if (index.appendsPosition()) {
            k = Arrays.copyOf(k, k.length + 1);
            k[k.length - 1] = r.id;
        }
        return k;
    }

    public Row find(Object key) {
        Object[] k = normalize(key);
        // A pending change wins over the tree; a pending removal has a null entry and makes find
        // return null without reading the tree.
        Change c = pending.get(k);
        Entry e = c == null ? null : c.entry;
        if (c == null) {
            synchronized (session.engine.commitLock) {
                Slot s = locate(k, false);
                if (s.found) {
                    e = s.page.slots.valueAt(s.position);
                    // Remembers the version read, so that a later remove of this key is checked
                    // against it at commit.
                    versions.put(k, s.page.slots.versionAt(s.position));
                }
            }
        }
        if (e == null) {
            return null;
        }
        Row r = Row.of(StoredRecord.of(e.position, e.length), k);
        r.table = index.table;
        return r;
    }

    public void insert(Object value, StoredRecord r) {
        put(treeKey(keyOf(value), r), r);
    }

    private void put(Object[] k, StoredRecord r) {
        Change c = pending.get(k);
        // A new key must be absent at commit (NEW). After a removal in this transaction, the
        // removal's expected version carries over, so remove followed by put replaces the stored
        // entry only if it is unchanged.
        long expected = c == null ? NEW : c.expected;
        if (c != null && c.entry != null) {
            // A second put of the same key keeps the new entry but marks it TWICE, which commit
            // reports as a duplicate.
            lastError = "twice in one box: " + Arrays.toString(k);
            expected = TWICE;
        }
        pending.put(k, new Change(new Entry(k, r.id, r.length), expected));
        dirty = true;
    }

    public void remove(Object key, StoredRecord r) {
        Object[] k = treeKey(key, r);
        Change c = pending.get(k);
        // Removing a key this transaction inserted just drops the pending insert and leaves the
        // tree untouched.
        if (c != null && c.expected == NEW) {
            pending.remove(k);
        } else {
            // The expected version comes from an earlier change, else from find, else from the
            // tree now, else GONE when the tree lacks the key.
            Long v = c != null ? Long.valueOf(c.expected) : versions.get(k);
            if (v == null) {
                synchronized (session.engine.commitLock) {
                    Slot s = locate(k, false);
                    v = s.found ? s.page.slots.versionAt(s.position) : GONE;
                }
            }
            pending.put(k, new Change(null, v));
        }
        dirty = true;
    }

    public void update(Object oldKey, Object newKey, StoredRecord r) {
        // With equal old and new keys, remove records the current version and put carries it over,
        // so the commit replaces the entry in place.
        remove(oldKey, r);
        put(treeKey(newKey, r), r);
    }

    private DataPage<Entry> page(long position, boolean write) {
        // Pages already taken for write in this commit are reused. Otherwise the engine's cached
        // page is used, and in write mode its forWrite page is registered in pendingIndexes so the
        // changes reach the log.
        DataPage<Entry> p = session.state.pendingIndexes.get(position);
        if (p == null) {
            p = session.engine.page(position, index.codec());
            if (write) {
                p = p.forWrite(false);
                session.state.pendingIndexes.put(position, p);
            }
        }
        return p;
    }

    DataPage<Entry> newPage() {
        int len = Alignment.align(DataPage.sizeOf(index.codec()));
        // New pages get aligned space from the engine's allocator and go straight into
        // pendingIndexes, so write saves them.
        long pos = session.engine.allocate(len);
        DataPage<Entry> p = new DataPage<Entry>(Entry.class, index.codec(), Segment.of(pos, len));
        session.state.pendingIndexes.put(pos, p);
        return p;
    }

    private static void move(DataPage<Entry> from, int first, int last, DataPage<Entry> to) {
        for (int i = first; i <= last; i++) {
            // Appending at count() + 1 keeps the order. Removal runs from last down to first, so
            // earlier slot numbers don't shift while deleting.
            to.slots.insertAt(to.slots.count() + 1, from.slots.valueAt(i), from.slots.versionAt(i));
        }
        for (int i = last; i >= first; i--) {
            from.slots.removeAt(i);
        }
    }

    private static Entry pointer(DataPage<Entry> p) {
        // A pointer carries the page's first key and length 0; that zero length marks the entries
        // of inner pages.
        return new Entry(p.slots.valueAt(1).key, p.getLocation().position, 0);
    }

    /**
     * Finds where a key is or goes. Writing, it takes pages for write and splits full pages on
     * the way down; the root keeps its place, its halves move to two new pages.
     */
    private Slot locate(Object[] k, boolean write) {
        Entry probe = new Entry(k, 0, 0);
        DataPage<Entry> p = page(index.root, write);
        int max = DataPage.PageView.MAX_SLOTS;
        // A full root splits in place: its upper half goes to b, its lower half to a, and the
        // emptied root gets two pointers, so index.root never changes. With max 8, slots 5 to 8 go
        // to b and slots 1 to 4 to a.
        if (write && p.slots.count() == max) {
            DataPage<Entry> a = newPage();
            DataPage<Entry> b = newPage();
            move(p, max / 2 + 1, max, b);
            move(p, 1, max / 2, a);
            p.slots.insertAt(1, pointer(a), 0);
            p.slots.insertAt(2, pointer(b), 0);
        }
        while (true) {
            // An empty page gives insertion slot 1, with the key not found.
            if (p.slots.count() == 0) {
                return new Slot(p, 1, false);
            }
            // find returns the 1-based slot when the key is present, and otherwise the complement
            // of its insertion slot.
            int r = p.slots.find(probe, ENTRIES);
            // A first entry with a nonzero length marks a leaf, where the search ends.
            if (p.slots.valueAt(1).length != 0) {
                return r > 0 ? new Slot(p, r, true) : new Slot(p, ~r, false);
            }
            // An inner page sends the key to the last child whose first key is not above it. With
            // children starting at 10, 20 and 30, key 25 gets insertion slot 3 and goes to child
            // 2; a key below 10 goes to child 1.
            int ci = r > 0 ? r : Math.max(1, ~r - 1);
            DataPage<Entry> child = page(p.slots.valueAt(ci).position, write);
            // A full child is split before the key descends into it. Its upper half moves to a new
            // sibling, whose pointer goes right after the child's, and the key then follows the
            // half that covers it. The parent has room, since a full page was already split before
            // being entered.
            if (write && child.slots.count() == max) {
                DataPage<Entry> sibling = newPage();
                move(child, max / 2 + 1, max, sibling);
                Entry e = pointer(sibling);
                p.slots.insertAt(ci + 1, e, 0);
                child = ORDER.compare(k, e.key) >= 0 ? sibling : child;
            }
            p = child;
        }
    }

    private CommitResult duplicate(Object[] k) {
        lastError = "duplicate key " + Arrays.toString(k);
        // Key indexes report Duplicate; other indexes report IndexConstraint.
        return index.isKey ? CommitResult.Duplicate : CommitResult.IndexConstraint;
    }

    /**
     * Replays this transaction's changes on the latest tree, under the commit lock.
     */
    public CommitResult commit() {
        // Every entry this commit writes gets the number that the engine's write will assign next.
        long version = session.engine.commitNumber + 1;
        for (Map.Entry<Object[], Change> e : pending.entrySet()) {
            Object[] k = e.getKey();
            Change c = e.getValue();
            // A read-only locate checks first, so a conflict returns before any page is taken for
            // write. A NEW key must be absent, and any other key must still hold its expected
            // version.
            Slot s = locate(k, false);
            if (c.expected == NEW) {
                if (s.found) {
                    return duplicate(k);
                }
            } else if (c.expected == TWICE) {
                return duplicate(k);
            } else if (!s.found || s.page.slots.versionAt(s.position) != c.expected) {
                lastError = "changed by another box: " + Arrays.toString(k);
                return CommitResult.Conflict;
            }
            // Locating again in write mode may split pages, so the slot is found afresh before it
            // is replaced or filled; a null entry only removes.
            s = locate(k, true);
            if (s.found) {
                s.page.slots.removeAt(s.position);
            }
            if (c.entry != null) {
                s.page.slots.insertAt(s.position, c.entry, version);
            }
        }
        return CommitResult.OK;
    }

    /**
     * Entries whose first key column lies in the range (a null bound is open), in key order,
     * with this transaction's changes.
     */
    public SimpleList<Entry> scan(Object lo, boolean loIncluded, Object hi, boolean hiIncluded) {
        TreeMap<Object[], Entry> all = new TreeMap<Object[], Entry>(ORDER);
        synchronized (session.engine.commitLock) {
            // Tree entries are collected under the lock; pending changes in range then replace or
            // remove them by key.
            collect(page(index.root, false), lo, loIncluded, hi, hiIncluded, all);
        }
        for (Map.Entry<Object[], Change> e : pending.entrySet()) {
            if (inRange(e.getKey()[0], lo, loIncluded, hi, hiIncluded)) {
                if (e.getValue().entry == null) {
                    all.remove(e.getKey());
                } else {
                    all.put(e.getKey(), e.getValue().entry);
                }
            }
        }
        return new SimpleList<Entry>(all.values());
    }

    private static boolean inRange(Object v, Object lo, boolean loIncluded, Object hi, boolean hiIncluded) {
        // A null bound counts as passed, since a = 1 and b = -1 satisfy both tests. With lo 5
        // excluded, 5 fails and 6 passes.
        int a = lo == null ? 1 : Values.compare(v, lo, false);
        int b = hi == null ? -1 : Values.compare(v, hi, false);
        return (a > 0 || (a == 0 && loIncluded)) && (b < 0 || (b == 0 && hiIncluded));
    }

    private void collect(DataPage<Entry> p, Object lo, boolean loIncluded, Object hi, boolean hiIncluded,
            TreeMap<Object[], Entry> all) {
        int n = p.slots.count();
        // Leaves add their entries in range. In an inner page the loop stops at a child whose
        // first key is above hi, and skips a child when the next child's first key is still below
        // lo: with children at 10, 20 and 30 and lo 25, only 20 and 30 are visited.
        boolean inner = n > 0 && p.slots.valueAt(1).length == 0;
        for (int i = 1; i <= n; i++) {
            Entry e = p.slots.valueAt(i);
            if (!inner) {
                if (inRange(e.key[0], lo, loIncluded, hi, hiIncluded)) {
                    all.put(e.key, e);
                }
            } else if (i > 1 && hi != null && Values.compare(e.key[0], hi, false) > 0) {
                break;
            } else if (i == n || lo == null || Values.compare(p.slots.valueAt(i + 1).key[0], lo, false) >= 0) {
                collect(page(e.position, false), lo, loIncluded, hi, hiIncluded, all);
            }
        }
    }

    public RecordIterable<Entry> openCursor(boolean readComputeColumns) {
        // The cursor runs over a full, unbounded scan taken when the cursor opens, with this
        // transaction's changes applied.
        return ResultIterables.of(scan(null, true, null, true));
    }
}
