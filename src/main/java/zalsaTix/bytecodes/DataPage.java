/*
 * Holds up to 600 fixed-size values in sorted position order and saves only the bytes that
 * changed. Each value sits in a physical slot numbered 1 to 600; order[1..count] maps 1-based
 * positions to slots, and order[count+1] is a zero terminator. PageView edits the order table,
 * draws slots from a lazily built free list, and records touched slots in flags and the lowest
 * changed position in firstDirty. Pages are frozen after load or save: forWrite reopens one in
 * place or as a copy, and save writes a DiffWriter snapshot of just the changed table tail and
 * slot records.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;
import java.util.HashMap;

public final class DataPage<T> implements StoredPage, LocationComparable<DataPage<T>>, Disposable, Identifiable {

    private FixedCodec<T> layout;
    public PageView<T> slots;
    /**
     * MAX_SLOTS + 2 entries leave room for the unused index 0, 600 positions and the terminator
     * after a full page.
     */
    private short[] order;
    private short count;
    /**
     * 0-based index of the first order entry changed since load or save, or -1 if none; a new page
     * starts at 0, so its whole table is saved.
     */
    private short firstDirty;
    private SimpleList<Short> freeSlots;
    private T[] values;
    private long[] versions;
    private Segment location;
    private boolean isNew;
    /**
     * Slots touched since the page was opened; it is null while frozen, so edits need forWrite
     * first.
     */
    private HashMap<Short, SlotFlags> flags;
    public boolean frozen;

    @Override
    public boolean equals(Object obj) {
        return Errors.fail();
    }

    public static <T> boolean sameLocation(DataPage<T> o1, DataPage<T> o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.location.sameAs(o2.location);
    }

    @Override
    public boolean isSameLocation(DataPage<T> other) {
        return sameLocation(this, other);
    }

    @Override
    public int hashCode() {
        return Errors.fail();
    }

    static final class SlotFlags {

        public final boolean present;
        public final boolean dirty;

        public static final SlotFlags defaultFlags() {
            return SlotFlags.of(true, true);
        }

        private SlotFlags(boolean present, boolean dirty) {
            this.present = present;
            this.dirty = dirty;
        }

        public static SlotFlags of(boolean present, boolean dirty) {
            return new SlotFlags(present, dirty);
        }
    }

    public static final class PageView<T> {

        public static final short MAX_SLOTS = 600;
        final DataPage<T> owner;

        public PageView(DataPage<T> o) {
            owner = o;
        }

        /**
         * Returns the 1-based position of an equal value, or the complement of the position where
         * v belongs. The last and first values are checked before searching, so appends and
         * prepends cost one or two compares. With 10, 20, 30: 35 gives ~4, 5 gives -2 (~1), and 25
         * searches position 2 only, finds 20 less than 25 and returns ~3.
         */
        public int find(T v, Comparer<T> c) {
            int count = count();
            if (count == 0) {
                Errors.fail();

            }
            int index = c.compare(valueAt(count), v);

            if (index == 0) {
                return count;
            }
            if (index < 0) {
                return ~(count + 1);
            }
            if (count == 1) {
                return -2;
            }

            index = c.compare(valueAt(1), v);

            if (index == 0) {
                return 1;
            }
            if (index > 0) {
                return -2;
            }

            return binarySearch(v, c, 2, count - 1, true);
        }

        private int binarySearch(T key, Comparer<T> comparator,
                int fromIndex, int toIndex, boolean rightInsert) {
            int low = fromIndex;
            int high = toIndex;

            while (low <= high) {
                int mid = (low + high) >> 1;
                T midVal = valueAt(mid);
                int cmp = comparator.compare(midVal, key);

                if (cmp == 0) {
                    return mid; // key found
                } else if (cmp < 0) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
            return rightInsert ? ~low : ~high;

        }

        public short count() {
            short c = owner.count;
            if (c < 0 || c > MAX_SLOTS) {
                Errors.fail();

            }
            return c;
        }

        public long versionAt(int position) {
            int idx = slotAt(position) - 1;
            return owner.versions[idx];
        }

        public T valueAt(int position) {
            int idx = slotAt(position) - 1;
            return owner.values[idx];
        }

        public void setVersionAt(int position, long v) {
            if (owner.frozen) {
                Errors.fail();
            }
            if (position <= 0 || position > count()) {
                Errors.fail();
            }
            // A version can be cleared to 0, or set where it is 0, but one nonzero version never
            // replaces another.
            if (v != 0 && versionAt(position) != 0) {
                Errors.fail();
            }
            short slot = slotAt(position);
            owner.setVersion(slot, v);
        }

        public boolean insertAt(int position, T v, long version) {
            if (owner.frozen) {
                Errors.fail();
            }
            if (position <= 0 || position > MAX_SLOTS) {
                Errors.fail();
            }
            short count = count();
            if (count == MAX_SLOTS) {
                Errors.fail();
            }
            if (position > count + 1) {
                Errors.fail();
            }
            short[] order = owner.order;
            // takeFree raises owner.count, but the local count is still the old one, so
            // order[count + 2] is the terminator after the shift below.
            short slot = takeFree();
            order[count + 2] = 0;
            // Moves positions count down to position one place right; for count 3 and position 2,
            // entries 3 and 2 move to 4 and 3.
            for (int indx = count; indx >= position; indx--) {
                order[indx + 1] = order[indx];
            }
            order[position] = slot;
            owner.setSlot(slot, v, version, (short) (position - 1));
            return true;
        }

        public boolean removeAt(int position) {
            if (owner.frozen) {
                Errors.fail();
            }
            short count = count();
            if (position <= 0 || position > count) {
                Errors.fail();
            }
            short[] order = owner.order;
            // releaseSlot lowers owner.count, but the loop runs to the old count, so the
            // terminator at count + 1 also moves down one place.
            releaseSlot(order[position]);
            for (int i = position; i <= count; i++) {
                order[i] = order[i + 1];
            }
            owner.markDirty((short) (position - 1));
            return true;
        }

        private SimpleList<Short> freeList() {

            // Built once from the order table: every slot from 1 to MAX_SLOTS that no position
            // refers to is free, added in ascending order.
            if (owner.freeSlots == null) {
                SimpleList<Short> slots = new SimpleList<Short>(MAX_SLOTS);
                owner.freeSlots = slots;
                boolean[] bitmap = new boolean[MAX_SLOTS + 1];
                short[] pageOrders = owner.order;
                short count = count();
                for (int i = 1; i <= count; i++) {
                    short slotIdx = pageOrders[i];
                    bitmap[slotIdx] = true;
                }
                for (int i = 1; i < bitmap.length; i++) {
                    if (!bitmap[i]) {

                        slots.add(Short.valueOf((short) i));
                    }
                }
            }
            return owner.freeSlots;
        }

        /**
         * Takes a free slot number.
         */
        private short takeFree() {
            if (owner.frozen) {
                Errors.fail();
            }
            if (count() == MAX_SLOTS) {
                Errors.fail();
            }
            SimpleList<Short> free = freeList();
            // Takes from the end, so a fresh page fills slot 600 first, and a slot just released
            // is the next one reused.
            int index = free.size() - 1;
            short slot = free.get(index);
            free.removeAt(index);
            owner.count++;
            return slot;
        }

        private void releaseSlot(short slot) {
            if (owner.frozen) {
                Errors.fail();
            }
            SimpleList<Short> free = freeList();
            if (slot <= 0 || slot > MAX_SLOTS) {
                Errors.fail();
            }
            free.add(Short.valueOf(slot));
            owner.count--;
        }

        public short slotAt(int position) {
            if (position <= 0 || position > count()) {
                Errors.fail();
            }
            return owner.order[position];
        }
    }

    public static <T> int sizeOf(FixedCodec<T> layout) {
        // Example: a 16-byte layout gives 1202 + 9600 + 4800 + 12 = 15614 bytes, where 1202 is 601
        // two-byte order entries including the terminator and 4800 is 600 eight-byte versions.
        int capacity = layout.size();
        if (capacity <= 0) {
            Errors.fail();
        }

        // slot order table, values, versions and the location header
        return 1202 + capacity * PageView.MAX_SLOTS + 4800 + 12;
    }

    /**
     * Builds a writable copy of a frozen, clean page. The arrays are cloned, so order and slot
     * changes stay in the copy, but the values themselves and the location are shared. The source
     * must be saved or loaded with nothing dirty.
     */
    private DataPage(DataPage<T> src) {
        frozen = false;
        order = src.order.clone();
        count = src.count;
        firstDirty = src.firstDirty;
        if (src.freeSlots != null) {
            freeSlots = new SimpleList<Short>(src.freeSlots);
        }
        layout = src.layout;
        location = src.location;
        values = src.values.clone();
        versions = src.versions.clone();
        slots = new PageView<T>(this);

        flags = new HashMap<Short, SlotFlags>();
        if (location.position == 0 || location.length == 0) {
            Errors.fail();
        }

        if (src.isNew || src.firstDirty != -1) {
            Errors.fail();
        }
    }

    public DataPage(Class<T> clazz, FixedCodec<T> layout, Segment location) {
        // A page at a positive position must fit in its range, and any non-negative position needs
        // a nonzero length; a negative position skips both checks.
        if (location.position > 0 && sizeOf(layout) > location.length) {
            Errors.fail();
        }
        if (location.position >= 0 && location.length == 0) {
            Errors.fail();
        }

        frozen = false;
        order = new short[PageView.MAX_SLOTS + 2];
        count = 0;
        firstDirty = 0;
        freeSlots = null;
        this.layout = layout;
        this.location = location;
        values = (T[]) Array.newInstance(clazz, PageView.MAX_SLOTS);
        versions = new long[PageView.MAX_SLOTS];
        slots = new PageView<T>(this);
        flags = new HashMap<Short, SlotFlags>();
        isNew = true;
    }

    /**
     * Only a frozen page reopens: in place with a fresh flags map, or otherwise as a copy that
     * leaves this page frozen.
     */
    public DataPage<T> forWrite(boolean inplace) {
        if (frozen) {
            if (inplace) {
                frozen = false;
                flags = new HashMap<Short, SlotFlags>();
                return this;
            }
            return new DataPage<T>(this);
        }
        return Errors.fail();
    }

    @Override
    public void load(BoxReader stream) {
        // Reads what save writes: a 12-byte range, 601 order shorts, then MAX_SLOTS records of
        // layoutSize value bytes and an 8-byte version.
        stream.seek(0);
        location = stream.readRange();
        count = (short) stream.readShorts(order, 1);
        firstDirty = -1;
        // readShorts took count entries and the terminator; skipping MAX_SLOTS - count more shorts
        // reaches the first record, which is 597 shorts for count 3.
        stream.seek(stream.getPosition() + (PageView.MAX_SLOTS - count) * Short.SIZE / 8);

        final int layoutSize = layout.size();
        if (layoutSize < 1 || count > PageView.MAX_SLOTS) {
            Errors.fail();

        }
        // Marks each occupied slot present and dirty so both its value and its version are read;
        // flags must be non-null here, as it is on a new page or after forWrite.
        for (int i = 1; i <= count; i++) {
            this.flags.put(order[i], SlotFlags.defaultFlags());
        }
        SimpleList<Short> flagKeys = new SimpleList<Short>(flags.keySet());
        flagKeys.sort();
        short lastPos = 0;
        for (int i = 0; i < flagKeys.size(); i++) {
            short s = flagKeys.get(i);
            SlotFlags sf = flags.get(s);
            // Visits slots in ascending order and skips whole records of unused slots between
            // them, for example two records for slot 5 after slot 2.
            int diff = s - lastPos - 1;
            if (diff < 0) {
                Errors.fail();

            }
            stream.seek(stream.getPosition() + (layoutSize + Long.SIZE / Byte.SIZE) * diff);
            lastPos = s;
            FixedLayout.Region ras = new FixedLayout.Region(stream, layoutSize);
            if (sf.present) {
                values[s - 1] = layout.read(stream);
            }
            // The record arithmetic relies on this leaving the cursor layoutSize bytes past the
            // record start.
            ras.skipRest();
            if (sf.dirty) {
                long v = stream.readLong();
                versions[s - 1] = v;
            } else {
                stream.seek(stream.getPosition() + Long.SIZE / Byte.SIZE);
            }
        }
        stream.seek(stream.getPosition() + (layoutSize + Long.SIZE / Byte.SIZE) * (PageView.MAX_SLOTS - lastPos));
        checkLocation(location);
        frozen = true;
        flags = null;
        isNew = false;
    }

    private void checkLocation(Segment location) {
        // The stored length must equal the aligned page size, so a page written with another
        // layout size fails.
        if (location.position == 0 || location.length != Alignment.align(DataPage.sizeOf(layout))) {
            Errors.fail();
        }
    }

    @Override
    public void close() {
    }

    /**
     * Internal change: puts a value and its version into a slot.
     */
    private void setSlot(short slot, T value, long version, short dirtyIndex) {
        flags.put(slot, SlotFlags.defaultFlags());
        slot--;
        values[slot] = value;
        versions[slot] = version;
        markDirty(dirtyIndex);
    }

    private void markDirty(short pos) {
        // Keeps the lowest changed position, from which save rewrites the order table.
        if (firstDirty == -1) {
            firstDirty = pos;
        } else {
            if (firstDirty > pos) {
                firstDirty = pos;
            }
        }
    }

    /**
     * Internal change: sets a slot's version and marks it dirty.
     */
    private void setVersion(short slot, long v) {
        // A slot not yet touched is recorded with present false, so save writes only its version
        // and leaves the stored value bytes as they are.
        SlotFlags sf = flags.get(slot);
        if (sf == null) {
            sf = SlotFlags.of(false, false);
        }
        sf = SlotFlags.of(sf.present, true);
        flags.put(slot, sf);
        versions[slot - 1] = v;
    }

    @Override
    public PendingWrite save(StorageContext db, ByteBufferStream stream) {
        if (frozen) {
            return Errors.fail();
        }
        frozen = true;
        DiffWriter writer = new DiffWriter(stream);
        if (isNew) {
            // A new page writes its range, while an existing one skips the 12 header bytes so they
            // stay out of the diff.
            writer.writer.writeRange(location);
        } else {
            writer.skip(Long.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE);
        }

        if (firstDirty != -1) {
            // Skips unchanged entries before firstDirty, writes entries firstDirty + 1 through
            // count + 1 including the terminator, then skips the rest of the 601-entry table:
            // count 5 and firstDirty 2 skip 2 shorts, write 4 and skip 595.
            writer.skip(Short.SIZE / Byte.SIZE * firstDirty);
            writer.writer.writeShorts(order, firstDirty + 1, count - firstDirty + 1);
            writer.skip(Short.SIZE / Byte.SIZE * (PageView.MAX_SLOTS - count));
        } else {
            writer.skip(Short.SIZE / Byte.SIZE * (PageView.MAX_SLOTS + 1));
        }

        final int layoutSize = layout.size();
        if (layoutSize < 1) {
            Errors.fail();

        }
        SimpleList<Short> keys = new SimpleList<Short>(flags.keySet());
        keys.sort();
        short lastPos = 0;
        for (int i = 0; i < keys.size(); i++) {
            short s = keys.get(i);
            SlotFlags sf = flags.get(s);

            int diff = s - lastPos - 1;
            if (diff < 0) {
                Errors.fail();
            }

            writer.skip((layoutSize + Long.SIZE / Byte.SIZE) * diff);
            lastPos = s;

            if (sf.present) {
                FixedLayout.Region ras = new FixedLayout.Region(writer.writer, layoutSize);
                layout.write(writer.writer, values[s - 1]);

                // Pads the value to layoutSize by skipping, so bytes past its encoding keep their
                // stored contents.
                writer.skip(ras.remaining());
            } else {
                writer.skip(layoutSize);
            }
            if (sf.dirty) {
                writer.writer.writeLong(versions[s - 1]);
            } else {
                writer.skip(Long.SIZE / Byte.SIZE);
            }
        }
        writer.skip((layoutSize + Long.SIZE / Byte.SIZE) * (PageView.MAX_SLOTS - lastPos));

        checkLocation(location);
        isNew = false;
        firstDirty = -1;
        // With flags cleared, any further edit needs forWrite.
        flags = null;

        return writer.toSnapshot(location);
    }

    @Override
    public Segment getLocation() {
        return location;
    }

    @Override
    public long getId() {
        return location.position;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        short count = slots.count();
        sb.append("[").append(count).append("] ");
        for (int i = 1; i <= count; i++) {
            sb.append(slots.valueAt(i)).append(',');
        }
        return sb.toString();
    }
}
