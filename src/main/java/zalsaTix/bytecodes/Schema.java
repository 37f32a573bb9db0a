/*
 * Keeps tables by name in insertion order, plus a cache of parsed queries keyed by text. with and
 * without return changed copies and leave this schema alone, which lets a session stage a change
 * while the published schema is still read. toBytes stores the tables as an array of each table's
 * toArray form, and fromBytes rebuilds them in the same order.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The tables of a database (or those a config declares), and the statements parsed against them.
 */
public final class Schema {

    /**
     * A parsed statement and how often its text was asked for.
     */
    public static final class Query {

        public final QueryModel.Statement statement;
        public long count;

        Query(QueryModel.Statement statement) {
            this.statement = statement;
        }
    }

    private final LinkedHashMap<String, TableInfo> tables = new LinkedHashMap<String, TableInfo>();
    /**
     * Shared by every transaction on this schema; parse locks on it.
     */
    public final HashMap<String, Query> queries = new HashMap<String, Query>();

    public void addTable(TableInfo table) {
        tables.put(table.name, table);
    }

    public TableInfo getTable(String name) {
        TableInfo t = tables.get(name);
        // Unlike lookup, a missing table raises an error.
        return t != null ? t : Errors.raise("TableNotFound " + name);
    }

    public Collection<TableInfo> tables() {
        return tables.values();
    }

    /**
     * The index of that name, in any table.
     */
    public TableInfo.Index findTable(String indexName) {
        for (TableInfo t : tables.values()) {
            TableInfo.Index i = t.index(indexName);
            if (i != null) {
                return i;
            }
        }
        return null;
    }

    public LookupResult lookup(String table) {
        TableInfo t = tables.get(table);
        return new LookupResult(t != null, t);
    }

    /**
     * A copy with one table added or replaced.
     */
    Schema with(TableInfo table) {
        // The copy starts with an empty queries cache, so statements planned against the old
        // tables are parsed again.
        Schema s = new Schema();
        s.tables.putAll(tables);
        s.tables.put(table.name, table);
        return s;
    }

    Schema without(String table) {
        Schema s = new Schema();
        s.tables.putAll(tables);
        s.tables.remove(table);
        return s;
    }

    byte[] toBytes() {
        Object[] a = new Object[tables.size()];
        int i = 0;
        for (TableInfo t : tables.values()) {
            a[i++] = t.toArray();
        }
        return Serializers.toBytes(a);
    }

    static Schema fromBytes(byte[] bytes) {
        Schema s = new Schema();
        for (Object t : (Object[]) Serializers.readValue(new ByteBufferStream(bytes))) {
            s.addTable(TableInfo.fromArray((Object[]) t));
        }
        return s;
    }
}
