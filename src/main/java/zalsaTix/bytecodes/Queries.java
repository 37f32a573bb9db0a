/*
 * Runs a bound statement as a lazy cursor. select returns a RecordIterable whose every iterator2
 * call builds a fresh Rows and hands it to a TypedCursor of statement.type. Rows fixes an index
 * range from the statement's range comparisons, walks its entries (backwards when the plan says
 * so), decodes and re-checks each row with matches, buffers and sorts every match when an
 * in-memory sort is planned, and only then applies skip and count. A deadline taken when Rows is
 * built is checked per entry and per hasNext.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Runs a bound statement: walks its index range, re-checks each row with the whole condition,
 * sorts when the plan says so, then applies the limit.
 */
public final class Queries {

    /**
     * Expects a statement from bind, since Rows reads args and the cast uses type. timeout is in
     * milliseconds, and zero or less means no deadline. Each new iteration rescans the index and
     * restarts the deadline.
     */
    public static <V> RecordIterable<V> select(final DbTransaction tx, final QueryModel.Statement statement,
            final long timeout, final boolean exact) {
        RecordIterable<TableHandle.Entry> entries = new RecordIterable<TableHandle.Entry>() {
            @Override
            public RecordIterator<TableHandle.Entry> iterator2() {
                return new Rows(tx, statement, timeout, exact);
            }
        };
        TypedCursor<V> cursor = new TypedCursor<V>((Class<V>) statement.type, tx, entries, false);
        cursor.table = statement.table;
        return cursor;
    }

    /**
     * Whether a row's values meet a condition.
     */
    static boolean matches(QueryModel.Cond c, Map<?, ?> row, Object[] args, boolean exact) {
        // A leaf compares the row's column value with its argument. Any op not matched below falls
        // through to >=, so r = -1 under "<=" gives true and r = 1 under ">=" gives true.
        if (c.isLeaf()) {
            int r = Values.compare(row.get(c.column), args[c.arg], exact);
            if (c.op.equals("==")) {
                return r == 0;
            } else if (c.op.equals("!=")) {
                return r != 0;
            } else if (c.op.equals("<")) {
                return r < 0;
            } else if (c.op.equals("<=")) {
                return r <= 0;
            } else if (c.op.equals(">")) {
                return r > 0;
            }
            return r >= 0;
        }
        // Any op other than "&" is treated as "|". For "&" the first false part returns false, and
        // for "|" the first true part returns true. An exhausted list returns and, so an empty "&"
        // is true and an empty "|" is false.
        boolean and = c.op.equals("&");
        for (QueryModel.Cond p : c.parts) {
            if (matches(p, row, args, exact) != and) {
                return !and;
            }
        }
        return and;
    }

    private static final class Rows implements RecordIterator<TableHandle.Entry> {

        private final DbTransaction tx;
        private final QueryModel.Statement s;
        private final boolean exact;
        private final long deadline;
        /**
         * The whole index range, taken once in the constructor. walked counts the entries consumed
         * from it in scan order.
         */
        private final SimpleList<TableHandle.Entry> entries;
        private int walked;
        /**
         * Filled on the first fetch of a sorted plan. Each element pairs an entry with its decoded
         * row, and sortedAt is the next element to hand out.
         */
        private SimpleList<Object[]> sorted;
        private int sortedAt;
        /**
         * Counters checked against s.skip and s.count. They persist across hasNext calls, so the
         * skip happens only once.
         */
        private long skipped;
        private long returned;
        /**
         * current is what next returns. currentRow is the row last decoded by nextMatch, and it
         * stays null when neither a where nor a sort needs the values.
         */
        private TableHandle.Entry current;
        private Map<?, ?> currentRow;

        Rows(DbTransaction tx, QueryModel.Statement s, long timeout, boolean exact) {
            this.tx = tx;
            this.s = s;
            this.exact = exact;
            this.deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            this.entries = range();
        }

        /**
         * The index entries between the tightest bounds the range comparisons give.
         */
        private SimpleList<TableHandle.Entry> range() {
            Object lo = null;
            Object hi = null;
            boolean loIn = true;
            boolean hiIn = true;
            // Exact string comparisons can't narrow an index ordered by StringComparison, except ==.
            boolean onlyEquals = exact && GlobalDatabaseConfig.StringComparison != null && s.rangeColumn != null
                    && s.rangeColumn.type == DataType.String;
            for (QueryModel.Cond c : s.range) {
                Object v = s.args[c.arg];
                // A null argument never narrows the range, so the full where check decides. Under
                // onlyEquals only "==" narrows.
                if (v == null || onlyEquals && !c.op.equals("==")) {
                    continue;
                }
                // Ops not starting with '<' (==, >, >=) may raise the lower bound. "==" passes
                // both tests, so it pins both bounds.
                if (!c.op.startsWith("<")) {
                    int r = lo == null ? 1 : Values.compare(v, lo, false);
                    boolean in = !c.op.equals(">");
                    // Keeps the larger lower bound, and on a tie an exclusive '>' beats an
                    // inclusive one. Example: x >= 5 then x > 5 compares 5 with 5, r = 0, in =
                    // false, so lo stays 5 but becomes exclusive.
                    if (r > 0 || r == 0 && !in) {
                        lo = v;
                        loIn = in;
                    }
                }
                if (!c.op.startsWith(">")) {
                    int r = hi == null ? -1 : Values.compare(v, hi, false);
                    boolean in = !c.op.equals("<");
                    // Keeps the smaller upper bound. Example: x < 10 sets hi 10 exclusive, then x
                    // <= 8 compares 8 with 10, r < 0, so hi becomes 8 inclusive.
                    if (r < 0 || r == 0 && !in) {
                        hi = v;
                        hiIn = in;
                    }
                }
            }
            TableHandle handle = tx.getTable(s.indexName);
            if (handle == null) {
                Errors.raise("no index " + s.indexName + " for: " + s);
            }
            // The range comes back as a SimpleList, so every entry between the bounds is gathered
            // before any row is read.
            return handle.scan(lo, loIn, hi, hiIn);
        }

        /**
         * The next entry of the range whose row meets the condition, or null.
         */
        private TableHandle.Entry nextMatch() {
            while (walked < entries.size()) {
                if (System.currentTimeMillis() > deadline) {
                    Errors.raise("query timeout: " + s);
                }
                int i = walked++;
                // With reverse, i maps to size - 1 - i. Index 0 then reads the last entry, and the
                // walk runs from the high end.
                TableHandle.Entry e = entries.get(s.reverse ? entries.size() - 1 - i : i);
                // Cleared per entry so a map decoded for an earlier entry is never paired with
                // this one.
                currentRow = null;
                // Record bytes are read and decoded only when a condition or a sort needs column
                // values. Otherwise the index entry alone is returned.
                if (s.where != null || s.sort) {
                    byte[] bytes = tx.getStorage().read(StoredRecord.of(e.position, e.length));
                    currentRow = (Map<?, ?>) Serializers.readValue(new ByteBufferStream(bytes));
                }
                if (s.where == null || matches(s.where, currentRow, s.args, exact)) {
                    return e;
                }
            }
            return null;
        }

        private TableHandle.Entry fetch() {
            if (!s.sort) {
                return nextMatch();
            }
            // On the first sorted fetch, every match is drained and sorted, so a limited sorted
            // query still reads and decodes the whole range before skip and count apply.
            if (sorted == null) {
                sorted = new SimpleList<Object[]>();
                for (TableHandle.Entry e = nextMatch(); e != null; e = nextMatch()) {
                    sorted.add(new Object[]{e, currentRow});
                }
                Collections.sort(sorted, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] a, Object[] b) {
                        // Compares column by column, and the first nonzero result decides, negated
                        // for desc. Example: order by a, b desc with rows {a:1,b:2} and {a:1,b:5}:
                        // a ties, b gives r < 0, and desc flips it, so b:5 comes first. Full ties
                        // keep scan order because Collections.sort is stable.
                        for (int i = 0; i < s.orderBy.length; i++) {
                            int r = Values.compare(((Map<?, ?>) a[1]).get(s.orderBy[i]),
                                    ((Map<?, ?>) b[1]).get(s.orderBy[i]), false);
                            if (r != 0) {
                                return s.desc[i] ? -r : r;
                            }
                        }
                        return 0;
                    }
                });
            }
            return sortedAt < sorted.size() ? (TableHandle.Entry) sorted.get(sortedAt++)[0] : null;
        }

        @Override
        public boolean hasNext() {
            if (System.currentTimeMillis() > deadline) {
                Errors.raise("query timeout: " + s);
            }
            // Cleared first so next returns null after a hasNext that found nothing.
            current = null;
            // Skipped rows are fetched and dropped on the first call. If the rows run out during
            // the skip, the result is false.
            while (skipped < s.skip) {
                skipped++;
                if (fetch() == null) {
                    return false;
                }
            }
            // A negative count means no limit. count 0 ends the result before any row is fetched.
            if (s.count >= 0 && returned >= s.count) {
                return false;
            }
            current = fetch();
            returned++;
            return current != null;
        }

        @Override
        public TableHandle.Entry next() {
            // Does not move. It returns the entry the last hasNext or advance found.
            return current;
        }

        @Override
        public void advance() {
            hasNext();
        }
    }
}
