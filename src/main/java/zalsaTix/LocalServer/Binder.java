package zalsaTix.LocalServer;

/**
 * Pairs a table name and a key with a LocalBox. A Key of FNoneObject.Value means no key was given.
 */
public final class Binder {

    public final LocalBox Box;
    public final Object Key;
    public final String TableName;

    protected Binder(LocalBox s, String tableName, Object key) {
        Box = s;
        Key = key;
        TableName = tableName;
    }

    @Override
    public String toString() {
        // This reads the row from the box, so toString returns null rather than text when no row
        // exists.
        Local row = select();
        if (row == null) {
            return null;
        }
        return row.toString();
    }


    /**
     * select current row
     *
     * @return Local instance
     */
    public final Local select() throws RuntimeException {
        return select(false);
    }


    /**
     * select current row
     *
     * @param updating true:may update rows, false: only read rows
     * @return Local instance
     */
    public final Local select(boolean updating) throws RuntimeException {
        return this.select(Local.class, updating);
    }

    public final <V> V select(Class<V> vcls) throws RuntimeException {
        return this.select(vcls, false);
    }


    /**
     * select current row
     *
     * @param vcls type of the returned row
     * @param updating true:may update rows, false: only read rows
     * @return V instance
     */
    public final <V> V select(Class<V> vcls, boolean updating) throws RuntimeException {
        return Box.SelectByKey(vcls, TableName, updating, Key);
    }


    /**
     * insert current row
     *
     * @param val not null
     * @return DirectRef instance
     */
    public final <V> DirectRef insert(V val) throws RuntimeException {
        // sizeHint 0 is the default passed through to Box.Insert.
        return insert(val, 0);
    }

    /**
     * insert current row
     *
     * @param val not null
     * @param sizeHint expected byte length of the row, passed on to the box insert
     * @return DirectRef instance
     */
    public final <V> DirectRef insert(V val, int sizeHint) throws RuntimeException {
        return Box.Insert(TableName, val, sizeHint);
    }

    /**
     * update current row
     *
     * @param val row
     * @return DirectRef instance
     */
    public final <V> DirectRef update(V val) throws RuntimeException {
        // Without a bound key, the row value is also passed in the key position.
        if (Key == FNoneObject.Value) {
            return Box.Update(TableName, val, val);
        }
        return Box.Update(TableName, Key, val);
    }

    /**
     * replace a row value, if no row exist, insert this row
     *
     * @param val new row
     * @return DirectRef instance
     */
    public final <V> DirectRef replace(V val) throws RuntimeException {
        // Inserts only when update reports no row through has(); update and insert are two
        // separate calls.
        DirectRef ref = update(val);
        if (ref.has() == false) {
            ref = insert(val);
        }
        return ref;
    }

    /**
     * delete current row
     *
     * @return DirectRef instance
     */
    public final DirectRef delete() throws RuntimeException {
        return Box.Delete(TableName, Key);
    }
}
