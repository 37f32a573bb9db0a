/*
 * Pairs a stored record with its key and decodes it on demand. read converts the record bytes to
 * the requested type through ByteTool.ObjectConvert and, when the result is a Local, attaches a
 * BEntity carrying table name, key, bytes, length and record id. keyBytes reads the row as a map
 * and serializes its column values keyed by column id. table is set from inside the package after
 * creation.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.Local;

import java.util.HashMap;

/**
 * A row found or written by a transaction: its record and its key.
 */
public final class Row {

    private final StoredRecord record;
    private final Object key;
    /**
     * May be null; read then keeps the given key and passes a null table name.
     */
    TableInfo table;

    private Row(StoredRecord record, Object key) {
        this.record = record;
        this.key = key;
    }

    public static Row of(StoredRecord record, Object key) {
        return new Row(record, key);
    }

    public StoredRecord getRecord() {
        return record;
    }

    public Object getKey() {
        return key;
    }

    /**
     * The values of the table's index columns, by column id, in the tagged format.
     */
    public byte[] keyBytes(DbTransaction tx) {
        // Needs table set. Every column of table.columns is included, and a column missing from
        // the map maps to null.
        HashMap<Object, Object> row = read(HashMap.class, tx, true);
        HashMap<Integer, Object> keys = new HashMap<Integer, Object>();
        for (TableInfo.Column c : table.columns) {
            keys.put(c.id, row.get(c.name));
        }
        return Serializers.toBytes(keys);
    }

    /**
     * Reads the row as valueType. A Local gets its Entity and is read-only unless updating.
     */
    public <V> V read(Class<V> valueType, DbTransaction tx, boolean updating) {
        byte[] bytes = tx.getStorage().read(record);
        V v = ByteTool.ObjectConvert(valueType, bytes, 0);
        if (v instanceof Local) {
            Local l = (Local) v;
            Object k = key;
            // With a table, the key is rebuilt from the decoded object's primary-key columns: one
            // column gives the value itself, several give an Object[].
            if (table != null) {
                TableInfo.Column[] cs = table.getPrimaryKey().columns;
                Object[] ks = new Object[cs.length];
                for (int i = 0; i < ks.length; i++) {
                    ks[i] = l.get(cs[i].name);
                }
                k = ks.length == 1 ? ks[0] : ks;
            }
            l.Entity = new BEntity(table == null ? null : table.name, ActionType.SelectByKey, k, bytes, record.length);
            // AppID carries the record id back to whoever updates the entity.
            l.Entity.AppID = record.id;
            if (!updating) {
                l.Readonly();
            }
        }
        return v;
    }
}
