/*
 * Builds a table's schema from a class and column specs. create makes the table and its primary
 * key, and addIndex and addUpdateIncrementIndex add further indexes. Every spec resolves to a
 * Column that all indexes share by name. A column's id is its position in the column list, which
 * toArray writes and fromArray reads back to rebuild each index's columns. with copies a table and
 * adds one index, sameKey compares primary keys, and fillIncrements sets update-increment columns
 * from a transaction's sequence.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

import java.util.Arrays;

/**
 * A table: the columns its indexes use, and its indexes, the primary key first.
 */
public final class TableInfo {

    /**
     * Length a String column gets when its spec has no "(n)": "S" gets 32, while "S(4)" gets 4.
     */
    public static final int DefaultStringLength = 32;

    public final String name;
    /**
     * Where a table keeps fields too large for its rows; no table sets one.
     */
    public Segment largeFieldLayout;
    /**
     * Every column any index uses, each held once, in id order.
     */
    final SimpleList<Column> columns = new SimpleList<Column>();
    /**
     * Primary key at 0, then the other indexes in the order added; an index that is added again
     * moves to the end.
     */
    final SimpleList<Index> indexes = new SimpleList<Index>();

    TableInfo(String name) {
        // The name must have 1 to MaxTableNameLength characters; null and empty names are refused
        // too.
        if (name == null || name.length() == 0 || name.length() > GlobalDatabaseConfig.C.MaxTableNameLength) {
            Errors.raise("Table name length must be 1 to " + GlobalDatabaseConfig.C.MaxTableNameLength + ": " + name);
        }
        this.name = name;
    }

    public static final class Column {

        public final String name;
        public final DataType type;
        /**
         * Taken from the spec's "(n)"; without one it is DefaultStringLength for a String column
         * and 0 for any other type.
         */
        public final int length;
        /**
         * Position in the table's column list; toArray stores index columns by this number.
         */
        public final int id;

        Column(String name, DataType type, int length, int id) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.id = id;
        }
    }

    public static final class Index {

        public final String name;
        public final String tableName;
        public final boolean isKey;
        public final boolean unique;
        public final boolean updateIncrement;
        public final Column[] columns;
        /**
         * Carried over by with, and written and read back by toArray and fromArray.
         */
        public long root;
        /**
         * The owning table; with builds new Index objects so that each one points at the copy.
         */
        TableInfo table;
        private FixedCodec<TableHandle.Entry> codec;

        Index(TableInfo table, String name, boolean isKey, boolean unique, boolean updateIncrement, Column[] columns) {
            this.table = table;
            this.tableName = table.name;
            this.name = name;
            this.isKey = isKey;
            this.unique = unique;
            this.updateIncrement = updateIncrement;
            this.columns = columns;
        }

        public TableHandle open(StorageEngine.Session session) {
            return new TableHandle(this, session);
        }

        /**
         * The primary key is updated on every row update, so its entry takes the commit's version.
         */
        public boolean forceUpdate() {
            return isKey;
        }

        /**
         * A non-unique index appends the record position to its key.
         */
        boolean appendsPosition() {
            return !isKey && !unique;
        }

        /**
         * Synchronized, so concurrent callers get one codec, built on first use and reused
         * afterwards.
         */
        synchronized FixedCodec<TableHandle.Entry> codec() {
            if (codec == null) {
                codec = new TableHandle.EntryCodec(this);
            }
            return codec;
        }
    }

    /**
     * A column spec without its length: "Name(20)" gives "Name".
     */
    public static String columnName(String spec) {
        int i = spec.indexOf('(');
        return (i < 0 ? spec : spec.substring(0, i)).trim();
    }

    private Column column(Class<?> type, String spec) {
        String cname = columnName(spec);
        // A name already in the list returns the existing column, whatever length the spec gives,
        // so the first spec for a column fixes its length.
        for (Column c : columns) {
            if (c.name.equals(cname)) {
                return c;
            }
        }
        // For a new column, the Java type of the class's property with that name decides the
        // DataType; an unknown property is an error.
        Class<?> cls = PropertyAccessor.of(type).typeOf(cname);
        if (cls == null) {
            return Errors.raise("No column " + cname + " in " + type.getName() + " for " + name);
        }
        DataType dt = DataType.of(cls);
        int i = spec.indexOf('(');
        // "Name(8)" gives 8, "Name" gives 32 for a String and 0 for any other type; the text
        // between the parentheses is trimmed before parsing.
        int len = i < 0 ? (dt == DataType.String ? DefaultStringLength : 0)
                : Integer.parseInt(spec.substring(i + 1, spec.indexOf(')')).trim());
        // The id is the list size before the add, so ids run 0, 1, 2 in order of first use.
        Column c = new Column(cname, dt, len, columns.size());
        TableHandle.width(c);
        columns.add(c);
        return c;
    }

    private Column[] columns(Class<?> type, String[] specs) {
        if (specs == null || specs.length == 0) {
            return Errors.raise("No columns for " + name);
        }
        Column[] cs = new Column[specs.length];
        for (int i = 0; i < specs.length; i++) {
            cs[i] = column(type, specs[i]);
        }
        return cs;
    }

    private void add(Class<?> type, boolean isKey, boolean unique, boolean ui, String[] specs) {
        Column[] cs = columns(type, specs);
        StringBuilder n = new StringBuilder(name);
        // The key index takes just the table name; other indexes append each column, so Team gives
        // "Member.Team" and K then S give "T.K.S".
        for (int i = 0; !isKey && i < cs.length; i++) {
            n.append('.').append(cs[i].name);
        }
        String iname = n.toString();
        // An index with the same name is removed first, so ensuring an index again replaces it.
        for (int i = 0; i < indexes.size(); i++) {
            if (indexes.get(i).name.equals(iname)) {
                indexes.removeAt(i);
            }
        }
        indexes.add(new Index(this, iname, isKey, unique, ui, cs));
    }

    public static TableInfo create(Class<?> type, String name, String... columns) {
        TableInfo t = new TableInfo(name);
        // The key is unique, not update-increment, and created before any other index, so
        // getPrimaryKey finds it at 0.
        t.add(type, true, true, false, columns);
        return t;
    }

    public void addIndex(Class<?> type, boolean unique, String... columns) {
        add(type, false, unique, false, columns);
    }

    public void addUpdateIncrementIndex(Class<?> type, String... columns) {
        add(type, false, false, true, columns);
        // The index just added is the last one in the list, so only its columns are checked.
        for (Column c : indexes.get(indexes.size() - 1).columns) {
            if (c.type != DataType.Long) {
                Errors.raise("Update increment column must be long: " + c.name);
            }
        }
    }

    public Index getPrimaryKey() {
        return indexes.get(0);
    }

    public Index[] getIndexes() {
        return indexes.toArray(new Index[indexes.size()]);
    }

    Index index(String iname) {
        for (Index i : indexes) {
            if (i.name.equals(iname)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Gives each update-increment column of a row the next value of sequence C.UpdateIncrementPos.
     */
    public void fillIncrements(DbTransaction tx, Object value) {
        // A byte[] row is already encoded and has no properties to set.
        if (value instanceof byte[]) {
            return;
        }
        for (Index i : indexes) {
            // Only update-increment indexes enter this loop; each of their columns makes its own
            // nextValue call and gets its own value.
            for (int c = 0; i.updateIncrement && c < i.columns.length; c++) {
                PropertyAccessor.of(value.getClass()).set(value, i.columns[c].name,
                        tx.nextValue(GlobalDatabaseConfig.C.UpdateIncrementPos, 1));
            }
        }
    }

    /**
     * The same table with one more index taken from another definition of it.
     */
    TableInfo with(Index added) {
        TableInfo t = new TableInfo(name);
        // The copy shares the same Column objects, so their ids stay valid.
        t.columns.addAll(columns);
        for (Index i : indexes) {
            t.indexes.add(new Index(t, i.name, i.isKey, i.unique, i.updateIncrement, i.columns));
            // Keeping root lets the copied indexes go on using their existing data.
            t.indexes.get(t.indexes.size() - 1).root = i.root;
        }
        Column[] cs = new Column[added.columns.length];
        for (int k = 0; k < cs.length; k++) {
            Column c = added.columns[k];
            // Columns are matched by name only; an unmatched column gets the next id, so with K as
            // 0 and S as 1, a new index on N makes N column 2.
            for (Column o : t.columns) {
                cs[k] = o.name.equals(c.name) ? o : cs[k];
            }
            if (cs[k] == null) {
                cs[k] = new Column(c.name, c.type, c.length, t.columns.size());
                t.columns.add(cs[k]);
            }
        }
        t.indexes.add(new Index(t, added.name, added.isKey, added.unique, added.updateIncrement, cs));
        return t;
    }

    boolean sameKey(TableInfo o) {
        // Only the key columns' names, types and lengths, in order, are compared; index names and
        // other indexes play no part.
        return Arrays.equals(names(getPrimaryKey()), names(o.getPrimaryKey()));
    }

    private static String[] names(Index i) {
        String[] s = new String[i.columns.length];
        for (int k = 0; k < s.length; k++) {
            s[k] = i.columns[k].name + ":" + i.columns[k].type + ":" + i.columns[k].length;
        }
        return s;
    }

    Object[] toArray() {
        Object[] cs = new Object[columns.size()];
        for (int i = 0; i < cs.length; i++) {
            Column c = columns.get(i);
            // Each column is stored as name, type code as an int, and length.
            cs[i] = new Object[]{c.name, (int) c.type.code, c.length};
        }
        Object[] is = new Object[indexes.size()];
        for (int i = 0; i < is.length; i++) {
            Index x = indexes.get(i);
            // Each index is stored as name, isKey, unique, updateIncrement, its columns' ids, then
            // root.
            Object[] ids = new Object[x.columns.length];
            for (int k = 0; k < ids.length; k++) {
                ids[k] = x.columns[k].id;
            }
            is[i] = new Object[]{x.name, x.isKey, x.unique, x.updateIncrement, ids, x.root};
        }
        // Layout: name, the column entries, the index entries.
        return new Object[]{name, cs, is};
    }

    static TableInfo fromArray(Object[] a) {
        TableInfo t = new TableInfo((String) a[0]);
        // Columns are read back in stored order, so the position each one gets equals the id
        // toArray wrote.
        for (Object o : (Object[]) a[1]) {
            Object[] c = (Object[]) o;
            // These casts need the boxed types toArray produced: Integer for codes, lengths and
            // ids, Boolean for flags, Long for root.
            t.columns.add(new Column((String) c[0], DataType.byCode[(Integer) c[1]], (Integer) c[2], t.columns.size()));
        }
        for (Object o : (Object[]) a[2]) {
            Object[] x = (Object[]) o;
            Object[] ids = (Object[]) x[4];
            Column[] cs = new Column[ids.length];
            for (int k = 0; k < cs.length; k++) {
                // Index columns are found by their stored ids, which are list positions.
                cs[k] = t.columns.get((Integer) ids[k]);
            }
            Index i = new Index(t, (String) x[0], (Boolean) x[1], (Boolean) x[2], (Boolean) x[3], cs);
            i.root = (Long) x[5];
            t.indexes.add(i);
        }
        return t;
    }
}
