/*
 * Turns an iterator of index entries into one of objects. Each next builds a Row from the entry's
 * position and length and reads it as type within tx, passing the updating flag on. hasNext and
 * advance go straight to the underlying iterator.
 */
package zalsaTix.bytecodes;

/**
 * Rows of index entries, read as one class.
 */
public final class TypedCursor<T> implements RecordIterable<T> {

    private final Class<T> type;
    private final DbTransaction tx;
    private final RecordIterable<TableHandle.Entry> entries;
    private final boolean updating;
    /**
     * The table the rows belong to, for a Local's Entity.
     */
    TableInfo table;

    public TypedCursor(Class<T> type, DbTransaction tx, RecordIterable<TableHandle.Entry> entries, boolean updating) {
        this.type = type;
        this.tx = tx;
        this.entries = entries;
        this.updating = updating;
    }

    @Override
    public RecordIterator<T> iterator2() {
        final RecordIterator<TableHandle.Entry> it = entries.iterator2();
        return new RecordIterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                TableHandle.Entry e = it.next();
                Row r = Row.of(StoredRecord.of(e.position, e.length), null);
                // table is read at each next, so it must be set before iterating; until then rows
                // get null.
                r.table = table;
                return r.read(type, tx, updating);
            }

            @Override
            public void advance() {
                it.advance();
            }
        };
    }
}
