package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Replication.Socket;

/**
 * Holds a database's current schema, and changes it: a table added or replaced builds its new
 * indexes over the rows the table holds.
 */
public final class SchemaManager {

    /**
     * Volatile so readers see the latest publish without locking.
     */
    private volatile Schema current = new Schema();

    public Schema current() {
        return current;
    }

    void publish(Schema schema) {
        current = schema;
    }

    public Schema openReader(StorageEngine.Session session) {
        // A session with staged changes reads its own pending schema.
        return session.state.pendingData != null ? session.state.pendingData : current;
    }

    /**
     * Adds or replaces a table in the session's schema; each index that is new gets a root page
     * and the entries of the rows already stored.
     */
    public void updateTable(StorageEngine.Session session, String name, TableInfo table) {
        Schema base = openReader(session);
        LookupResult lr = base.lookup(name);
        TableInfo old = lr.found ? (TableInfo) lr.value : null;
        for (TableInfo.Index i : table.getIndexes()) {
            // Indexes the old table already has, matched by name, are kept as they are.
            if (old != null && old.index(i.name) != null) {
                continue;
            }
            TableHandle h = i.open(session);
            // The root is set on the new table's index object before the table is staged.
            i.root = h.newPage().getLocation().position;
            // For a brand-new table the index starts empty, since there are no stored rows to
            // copy.
            if (old != null) {
                // Walks the whole old primary key, decoding each row and inserting it under its
                // existing record.
                for (TableHandle.Entry e : old.getPrimaryKey().open(session).scan(null, true, null, true)) {
                    StoredRecord rec = StoredRecord.of(e.position, e.length);
                    h.insert(Serializers.readValue(new ByteBufferStream(session.read(rec))), rec);
                }
            }
            session.built.add(h);
        }
        // Staged, not published; base may already be pending, so several changes in one session
        // accumulate.
        session.state.pendingData = base.with(table);
    }

    public void dropTable(StorageEngine.Session session, String table) {
        session.state.pendingData = openReader(session).without(table);
    }

    /**
     * Whether the config declares a table or index that the schema lacks, or another key.
     */
    boolean differs(Schema config) {
        for (TableInfo t : config.tables()) {
            LookupResult lr = current.lookup(t.name);
            // A changed key counts as a difference even though update won't apply it.
            if (!lr.found || !((TableInfo) lr.value).sameKey(t)) {
                return true;
            }
            for (TableInfo.Index i : t.getIndexes()) {
                if (((TableInfo) lr.value).index(i.name) == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies what the config adds to an opened database, a commit for each table or index.
     * Returns null, or what could not be applied.
     */
    public static String update(DatabaseContext db) {
        StringBuilder msg = new StringBuilder();
        Schema config = (Schema) db.getConfig().Metadata();
        for (TableInfo t : config.tables()) {
            LookupResult lr = db.getSchemaManager().current().lookup(t.name);
            if (!lr.found) {
                // Goes through toArray and fromArray rather than passing the config's TableInfo,
                // whose index roots updateTable would otherwise set.
                apply(db, TableInfo.fromArray(t.toArray()), msg);
            } else if (!((TableInfo) lr.value).sameKey(t)) {
                msg.append(t.name).append(": the key can't change; ");
            } else {
                for (TableInfo.Index i : t.getIndexes()) {
                    // Re-fetched per index, so each stored.with(i) starts from the schema current
                    // at that moment.
                    TableInfo stored = (TableInfo) db.getSchemaManager().current().lookup(t.name).value;
                    if (stored.index(i.name) == null) {
                        apply(db, stored.with(i), msg);
                    }
                }
            }
        }
        // Cleared even when some changes failed; the failures are only in the returned text.
        db.schemaPending = false;
        return msg.length() == 0 ? null : msg.toString();
    }

    private static void apply(DatabaseContext db, TableInfo table, StringBuilder msg) {
        // One transaction per table or index, so one failure does not undo the others.
        DbTransaction tx = db.openTransaction(Socket.Empty());
        try {
            tx.updateField(table.name, table);
            CommitResult r = tx.commit(null);
            // A rejected commit and a thrown exception are both recorded, and the loop goes on to
            // the remaining tables.
            if (r != CommitResult.OK) {
                msg.append(table.name).append(": ").append(r).append(' ').append(tx.getState().errorMessage).append("; ");
            }
        } catch (RuntimeException e) {
            msg.append(table.name).append(": ").append(e.getMessage()).append("; ");
        } finally {
            tx.close();
        }
    }
}
