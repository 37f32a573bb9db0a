/*
 * Offers one-call database operations on a Database at a fixed destination address. Each method
 * opens its own Box through cube(), works through Binders, commits only when writing, and closes
 * the box in finally on every path. A write returns false at the first row whose DirectRef.has()
 * is false, before any commit. Passing null to Assert makes a non-OK commit return false instead
 * of throwing.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.DatabaseContext;
import zalsaTix.bytecodes.ResultIterables;
import zalsaTix.bytecodes.DbTransaction;

public class AutoBox {

    private final Database ldb;
    private final long destAddress;

    public AutoBox(Database d, long destAddress) {
        this.ldb = d;
        this.destAddress = destAddress;
    }

    public final Box cube() {
        return ldb.cube(destAddress);
    }

    public final Database getDatabase() {
        return ldb;
    }

    /**
     * Rows are inserted one by one with sizeHint 0. If one fails, the earlier rows in this box are
     * never committed.
     */
    public final <V> boolean insert(String table, V... rs) throws RuntimeException {
        Box box = cube();
        try {
            Binder b = box.d(table);
            for (V v : rs) {
                if (b.insert(v, 0).has() == false) {
                    return false;
                }
            }
            return box.commit().Assert(null);
        } finally {
            box.close();
        }
    }

    /**
     * The unique value becomes the Binder key, and the row supplies the new values.
     */
    public final <V> boolean update(String table, Object unique, V row) throws RuntimeException {
        Box box = cube();
        try {
            if (box.d(table, unique).update(row).has() == false) {
                return false;
            }
            return box.commit().Assert(null);
        } finally {
            box.close();
        }
    }

    public final <V> boolean update(String table, Object[] primaryKey, V row) throws RuntimeException {
        Box box = cube();
        try {
            if (box.d(table, primaryKey).update(row).has() == false) {
                return false;
            }
            return box.commit().Assert(null);
        } finally {
            box.close();
        }
    }

    /**
     * Binders made from a table name alone have no key, so Binder.update uses each row as its own
     * key.
     */
    public final <V> boolean update(String table, V... rs) throws RuntimeException {
        Box box = cube();
        try {
            for (Object v : rs) {
                if (box.d(table).update(v).has() == false) {
                    return false;
                }
            }
            return box.commit().Assert(null);
        } finally {
            box.close();
        }
    }

    public final boolean delete(String table, Object... primaryKeys) throws RuntimeException {
        Box box = cube();
        try {
            // A first element that is not an array means the whole argument list is one composite
            // key. For example, delete("T", 1, "a") removes the row keyed {1, "a"}, while
            // delete("T", new Object[]{1}, new Object[]{2}) removes two rows.
            if ((primaryKeys[0] instanceof Object[]) == false) {
                primaryKeys = new Object[]{primaryKeys};
            }
            for (Object pk : primaryKeys) {
                if (box.d(table, pk).delete().has() == false) {
                    return false;
                }
            }
            return box.commit().Assert(null);
        } finally {
            box.close();
        }
    }

    /**
     * Binder.replace updates each row and inserts it when no existing row was updated.
     */
    public final <V> boolean replace(String table, V... rs) throws RuntimeException {
        Box box = cube();
        try {
            for (Object v : rs) {
                if (box.d(table).replace(v).has() == false) {
                    return false;
                }
            }
            return box.commit().Assert(null);
        } finally {
            box.close();
        }
    }

    /**
     * The key shape follows Box.bind: no keys gives the no-key marker, one key is used as is, and
     * several form a composite key. This is a read-only call, so nothing is committed.
     */
    public final <V> V selectKey(Class<V> cls, String table, Object... ks) throws RuntimeException {
        Box box = cube();
        try {
            return box.d(table, ks).select(cls);
        } finally {
            box.close();
        }
    }

    public final Local selectKey(String table, Object... ks) throws RuntimeException {
        return this.selectKey(Local.class, table, ks);
    }

    public final Local d(String table, Object... ks) {
        return this.selectKey(table, ks);
    }

    public final <V> Iterable<V> select(Class<V> cls, String QL, Object... args) throws RuntimeException {
        Box box = cube();
        try {
            // The iterable is built here, before finally closes the box.
            return ResultIterables.copy(box.select(cls, QL, args));
        } finally {
            box.close();
        }
    }

    public final Iterable<Local> select(String QL, Object... args) throws RuntimeException {
        Box box = cube();
        try {
            return ResultIterables.copy(box.select(QL, args));
        } finally {
            box.close();
        }
    }

    public final long selectCount(String QL, Object... args) throws RuntimeException {
        Box box = cube();
        try {
            return box.selectCount(QL, args);
        } finally {
            box.close();
        }
    }

    public final long newId() {
        return this.newId(0);
    }

    public final long newId(int table) {
        return this.newId(table, 1L);
    }

    public final long newId(int table, long seed) {
        return this.newId(table, seed, false);
    }
    
    /**
     * There are three allocation paths. With directIdAllocation on, the id comes from
     * DbTransaction.nextValueOf without a box, or, when commitEvent is set, from a box that is
     * committed and asserted, so a non-OK commit throws. Otherwise the id is drawn from a box that
     * is closed without a commit. The public overloads default to table 0 and seed 1.
     */
    private long newId(int table, long seed, boolean commitEvent) {
        // The Database given to the constructor must be a LocalDatabaseServer.LocalDatabase, or
        // this cast throws ClassCastException.
        DatabaseContext g = (DatabaseContext) ((LocalDatabaseServer.LocalDatabase) ldb).gdb();
        if (g.directIdAllocation) {
            if (commitEvent) {
                Box box = cube();
                try {
                    long id = box.newId(table, seed);
                    box.commit().Assert();
                    return id;
                } finally {
                    box.close();
                }
            } else {
                return DbTransaction.nextValueOf(g, (short) table, seed);
            }
        } else {
            Box box = cube();
            try {
                return box.newId(table, seed);
            } finally {
                box.close();
            }
        }
    }

}
