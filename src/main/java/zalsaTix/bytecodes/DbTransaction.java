/*
 * Runs one database transaction over a storage session: it reads, inserts, replaces and deletes
 * rows through table handles cached by name, keeps each table's indexes in step with the row, and
 * commits either through a commit action or a supplied commit log. A version counter goes up on
 * every call that passes through beginOp and on every table flush, and iterators from iterate
 * snapshot it so a later change makes hasNext raise VersionConflict. Any throwable inside a row
 * write marks the transaction unhealthy, and the next commit then closes it and reports Conflict
 * without writing. Once commit, commitLocal or close has run, the session is released and the
 * transaction is finished.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.FNoneObject;

import java.util.HashMap;

public final class DbTransaction implements Disposable {

  /**
   * Set by close, commit and commitLocal; commit and commitLocal raise AlreadyCommitted when it is
   * already set.
   */
  volatile boolean closed = false;
  /**
   * Raised by beginOp, by flushChanges once per dirty table and by flushAll once per table; read
   * by VersionCheckedIterator.hasNext from other objects.
   */
  private volatile int version = 0;
  /**
   * Cleared when replaceRow, insertValue or deleteRow catch a throwable; commit then closes the
   * transaction and returns Conflict.
   */
  private boolean healthy = true;

  /**
   * Snapshot taken at construction; isConflicted compares it by identity with the schema manager's
   * current schema at commit time.
   */
  private Schema schema;
  private final boolean transactional;
  private CommitLog state;

  private DatabaseContext context;

  private StorageEngine.Session storage;

  private RecordSerializer recordSerializer;

  private final boolean journaled;

  /**
   * The version is captured when this iterable is built, not when iterator2 is called, so a change
   * made between the two is also caught.
   */
  static final class VersionCheckedIterable<V> implements RecordIterable<V> {
    final DbTransaction owner;
    final RecordIterable<V> delegate;
    final int expectedVersion;

    public VersionCheckedIterable(DbTransaction owner, RecordIterable<V> delegate) {
      this.owner = owner;
      this.delegate = delegate;
      this.expectedVersion = owner.version;
    }

    @Override
    public RecordIterator<V> iterator2() {
      return new VersionCheckedIterator<V>(owner, delegate.iterator2(), expectedVersion);
    }

    static class VersionCheckedIterator<V> implements RecordIterator<V> {
      DbTransaction owner;
      RecordIterator<V> delegate;
      final int expectedVersion;

      public VersionCheckedIterator(DbTransaction owner, RecordIterator<V> delegate,
          int expectedVersion) {
        this.owner = owner;
        this.delegate = delegate;
        this.expectedVersion = expectedVersion;
      }

      /**
       * Drops both references; the iterator must not be used after this.
       */
      public void detach() {
        this.delegate = null;
        this.owner = null;
      }

      /**
       * Only hasNext checks the version; next and advance forward straight to the delegate.
       */
      @Override
      public V next() {
        return delegate.next();
      }

      @Override
      public boolean hasNext() {
        // the transaction was modified after this iterator was created
        if (this.expectedVersion != owner.version) {
          zalsaTix.bytecodes.exceptions.VersionConflict.raise();
        }
        return delegate.hasNext();
      }

      @Override
      public void advance() {
        delegate.advance();
      }
    }
  }

  public DbTransaction(DatabaseContext context, StorageEngine.Session storage) {
    this.context = context;
    this.storage = storage;
    this.recordSerializer = RecordSerializer.create(storage);
    this.schema = context.getSchemaManager().current();
    this.transactional = context.transactional;
    state = storage.createState();
    this.journaled = context.getJournal() != null;
  }

  public final boolean hasJournal() {
    return journaled;
  }

  public final CommitLog getState() {
    return state;
  }

  public final RecordSerializer getRecordSerializer() {
    return this.recordSerializer;
  }

  /**
   * Any replacement of the current schema object after construction counts as a conflict, even if
   * the new schema has the same content.
   */
  private boolean isConflicted() {
    if (this.schema != this.context.getSchemaManager().current()) {
      return true;
    }
    return false;
  }

  /**
   * Disposer.release's return value replaces the session field; afterwards getContext and getState
   * return null.
   */
  @Override
  public void close() {
    this.closed = true;
    this.storage = Disposer.release(this.storage);
    this.context = null;
    this.state = null;
  }

  public final StorageEngine.Session getStorage() {
    return this.storage;
  }

  public final DatabaseContext getContext() {
    return this.context;
  }

  public final Schema getSchema() {
    return this.schema;
  }

  public final SchemaReader getReader() {
    return new SchemaReader(this.context.getSchemaManager().openReader(storage));
  }

  /**
   * Despite the name, this updates a whole table through the schema manager, and it flags the
   * commit log as holding a schema change.
   */
  public final void updateField(String schemaJson, TableInfo table) {
    context.getSchemaManager().updateTable(getStorage(), schemaJson, table);
    state.schemaChanged = true;
  }

  public final void deleteField(String table) {
    context.getSchemaManager().dropTable(getStorage(), table);
    state.schemaChanged = true;
  }

  /**
   * Large-field writes queued by writeRecord, created on first use and copied to the session
   * output in queue order at commit.
   */
  SimpleList<PendingWrite> writes = null;

  private void addWrite(PendingWrite c) {
    if (writes == null) {
      writes = new SimpleList<PendingWrite>();
    }
    writes.add(c);
  }

  HashMap<String, TableHandle> tables = null;

  /**
   * Handles are opened once and cached; a name the schema doesn't know returns null and is not
   * cached, so each later call looks it up again.
   */
  public final TableHandle getTable(String tableName) {
    if (tables == null) {
      tables = new HashMap<String, TableHandle>();
    }
    TableHandle rs = tables.get(tableName);
    if (rs != null) {
      return rs;
    }
    TableInfo.Index definition = schema.findTable(tableName);
    if (definition == null) {
      return null;
    }
    rs = definition.open(getStorage());
    tables.put(tableName, rs);
    return rs;
  }

  /**
   * Runs inside storage.commit. The conflict check comes first so that nothing is copied for a
   * replaced schema; then pending writes are copied, then each table commits. The first non-OK
   * table result stops the loop, leaves the remaining tables uncommitted, stores "name:
   * description" in state.errorMessage and is returned.
   */
  private class CommitOperation extends StorageEngine.CommitAction {

    @Override
    public CommitResult commit() {
      if (isConflicted()) {
        return CommitResult.Conflict;
      }
      if (writes != null) {
        for (PendingWrite c : writes) {
          ByteBufferStream.copyTo(storage.output, c.position, c.size);
        }
      }
      if (tables != null) {
        for (TableHandle t : tables.values()) {
          CommitResult rt = t.commit();
          if (rt != CommitResult.OK) {
            state.errorMessage = t.getName() + ": " + ErrorText.describe(t.getLastError());
            return rt;
          }
        }
      }
      return CommitResult.OK;
    }
  }

  /**
   * Called before reads so that unflushed table changes take part; a table that isn't dirty is
   * neither flushed nor counted.
   */
  private void flushChanges() {
    if (this.tables == null) {
      return;
    }
    for (TableHandle bt : tables.values()) {
      if (bt.isDirty()) {
        version++;
        bt.flush();
      }
    }

  }

  private void flushAll() {
    if (this.tables == null) {
      return;
    }
    for (TableHandle bt : tables.values()) {
      version++;
      bt.flushAll();
    }
  }

  /**
   * beginOp runs before the closed check, so a non-transactional transaction raises
   * NotTransactional first. closed is set before the try, so even a failed commit cannot be
   * retried. The finally block releases the session and clears the pending lists whether
   * storage.commit returns or throws. Tables are fully flushed only when a change is supplied.
   */
  public final CommitResult commit(Executable change) {
    beginOp();
    if (closed) {
      zalsaTix.bytecodes.exceptions.AlreadyCommitted.raise();
    }
    if (!healthy) {
      this.close();
      return CommitResult.Conflict;
    }
    closed = true;
    try {
      if (change != null) {
        flushAll();
      }
      return this.storage.commit(state, new CommitOperation(), change);
    } finally {
      this.storage = Disposer.release(this.storage);
      state.pendingRecords = null;
      state.pendingIndexes = null;
      state.pendingData = null;
    }
  }

  /**
   * Commits the log passed in, not this transaction's own state, and releases the session
   * afterwards even if commitState throws.
   */
  public final CommitResult commitLocal(CommitLog state) {
    if (this.transactional) {
      Errors.notSupported();
    }
    if (closed) {
      zalsaTix.bytecodes.exceptions.AlreadyCommitted.raise();
    }
    closed = true;
    try {
      return this.storage.commitState(state);
    } finally {
      this.storage = Disposer.release(this.storage);
    }
  }

  /**
   * The flush happens before the iterable snapshots the version. For example, if the version is 5
   * after the flush, a later insertValue raises it to at least 6, and the next hasNext raises
   * VersionConflict.
   */
  public final <V> RecordIterable<V> iterate(QueryModel.Statement statement, long timeout,
      boolean exact) {
    this.flushChanges();
    RecordIterable<V> c = Queries.select(this, statement, timeout, exact);
    return new VersionCheckedIterable<V>(this, c);
  }

  /**
   * An unknown table raises TableNotFound, while a known table with no row for the key returns
   * null. It does not call beginOp, so it also works without transactions.
   */
  public final <K, V> V readValue(Class<V> valueType, String table, boolean updating,
      K key) {
    LookupResult tmp = schema.lookup(table);
    if (tmp.found) {
      flushChanges();
      Row r1 = getTable(((TableInfo) tmp.value).getPrimaryKey().name).find(key);
      if (r1 != null) {
        return r1.read(valueType, this, updating);
      }
    } else {
      return zalsaTix.bytecodes.exceptions.TableNotFound.raise(table);
    }
    return null;
  }

  public Object[] invoke(String method, int recordid, String[] params) {
    return null;
  }

  private void beginOp() {
    if (!transactional) {
      zalsaTix.bytecodes.exceptions.NotTransactional.raise();
    }
    version++;
  }

  /**
   * Fills auto-increment fields before serializing. A new row goes through toRecord, which calls
   * beginOp again, and an existing row is rewritten in place of its old record. Large-field data
   * is queued only if the table has a large-field layout and the write actually produced bytes, at
   * the position of the new record.
   */
  private <VN> StoredRecord writeRecord(TableInfo bt, VN value, Row r1, int sizeHint) {
    bt.fillIncrements(this, value);
    PendingWrite bw = null;
    if (bt.largeFieldLayout != null) {
      bw = new PendingWrite(bt.largeFieldLayout);
    }
    TypeDescriptor rd = Serializers.forClass(value.getClass());
    StoredRecord rn =
        r1 == null ? toRecord(value, bw, sizeHint)
            : this.recordSerializer.rewrite(r1.getRecord(), value, rd, bw);
    if (bw != null && bw.size > 0) {
      this.storage.hasPendingWrites = true;
      bw.position = this.recordSerializer.positionOf(rn);
      this.addWrite(bw);
    }
    return rn;
  }

  /**
   * The old key bytes are read before the rewrite so that updateIndexes can compare old and new
   * index keys. A missing key returns null without changing anything.
   */
  public final <K, VN> Row replaceRow(String table, K key, VN value) {
    beginOp();
    LookupResult tmp = schema.lookup(table);
    if (tmp.found) {
      try {
        TableInfo info = (TableInfo) tmp.value;
        Row r1 = getTable(info.getPrimaryKey().name).find(key);
        if (r1 == null) {
          return null;
        }
        byte[] oldKeys = r1.keyBytes(this);
        StoredRecord rn = writeRecord(info, value, r1, 0);
        updateIndexes(info, r1, oldKeys, value, rn);
        return Row.of(rn, r1.getKey());
      } catch (Throwable ex) {
        healthy = false;
        return Errors.rethrow(ex);
      }
    } else {
      return zalsaTix.bytecodes.exceptions.TableNotFound.raise(table);
    }
  }

  /**
   * The returned row carries FNoneObject.Value as its key rather than a real primary key.
   */
  public final <V> Row insertValue(String table, V value, int sizeHint) {
    beginOp();
    LookupResult tmp = schema.lookup(table);
    if (tmp.found) {
      try {
        TableInfo info = (TableInfo) tmp.value;
        StoredRecord rn = writeRecord(info, value, null, sizeHint);
        writeIndexes(info, rn, value);
        return Row.of(rn, FNoneObject.Value);
      } catch (Throwable ex) {
        healthy = false;
        return Errors.rethrow(ex);
      }
    } else {
      return zalsaTix.bytecodes.exceptions.TableNotFound.raise(table);
    }
  }

  /**
   * Index entries are removed before the record is finished. The returned record keeps the id with
   * its length negated, so a 40-byte record comes back with length -40.
   */
  public final <K> Row deleteRow(String table, K key) {
    beginOp();
    LookupResult tmp = schema.lookup(table);
    if (tmp.found) {
      try {
        TableInfo info = (TableInfo) tmp.value;
        Row r1 = this.getTable(info.getPrimaryKey().name).find(key);
        if (r1 == null) {
          return null;
        }
        this.removeIndexes(info, r1, r1.keyBytes(this));
        StoredRecord r2 = r1.getRecord();

        recordSerializer.finish(r2);
        StoredRecord dr = StoredRecord.of(r2.id, -r2.length);
        return Row.of(dr, r1.getKey());
      } catch (Throwable ex) {
        healthy = false;
        return Errors.rethrow(ex);
      }
    } else {
      return zalsaTix.bytecodes.exceptions.TableNotFound.raise(table);
    }
  }

  /**
   * Like fillRecord and finishRecord, this raises the version through beginOp, so it also
   * invalidates open version-checked iterators.
   */
  public final <V> StoredRecord toRecord(V oval, PendingWrite out, int sizeHint) {
    beginOp();
    TypeDescriptor rd = Serializers.forClass(oval.getClass());
    return recordSerializer.serialize(oval, rd, out, sizeHint);
  }

  public final <VN> StoredRecord fillRecord(StoredRecord record, VN value) {
    beginOp();
    TypeDescriptor rd = Serializers.forClass(value.getClass());
    this.recordSerializer.fill(record, value, rd);
    return record;
  }

  public final StoredRecord finishRecord(StoredRecord record) {
    beginOp();
    this.recordSerializer.finish(record);
    return record;
  }

  /**
   * Wraps the record with a null key and reads it as not updating, without touching the version.
   */
  public final <V> V readRecord(Class<V> valueType, StoredRecord record) {
    return Row.of(record, null).read(valueType, this, false);
  }

  public final <T> RecordIterable<T> openCursor(Class<T> type, String table,
      boolean readComputeColumns) {
    LookupResult tmp = schema.lookup(table);
    if (tmp.found) {
      TableHandle bt = this.getTable(((TableInfo) tmp.value).getPrimaryKey().name);
      return new TypedCursor<T>(type, this, bt.openCursor(readComputeColumns), false);
    } else {
      return zalsaTix.bytecodes.exceptions.TableNotFound.raise(table);
    }
  }

  /**
   * A byte[] value is decoded once into an object, so indexes receive the decoded value; the same
   * record is inserted into every index.
   */
  private <K, V> void writeIndexes(TableInfo bi, StoredRecord r2, V value) {

    TableInfo.Index[] idxs = bi.getIndexes();
    V idxval = value;
    if (value.getClass() == byte[].class) {
      idxval = (V) Serializers.forClass(Object.class).read(new ByteBufferStream((byte[]) value));
    }
    for (int i = 0; i < idxs.length; i++) {
      this.getTable(idxs[i].name).insert(idxval, r2);
    }
  }

  /**
   * With exactly one index, the row's own key is used; otherwise the old key bytes are decoded
   * into the value handed to every index.
   */
  private void removeIndexes(TableInfo bi, Row row, byte[] key) {
    TableInfo.Index[] idxs = bi.getIndexes();
    Object value = null;
    StoredRecord r1 = row.getRecord();
    if (idxs.length == 1) {
      value = row.getKey();
    } else {
      value = Serializers.forClass(Object.class).read(new ByteBufferStream(key));
    }
    for (int i = 0; i < idxs.length; i++) {

      this.getTable(idxs[i].name).remove(value, r1);
    }
  }

  /**
   * If the rewritten record kept its location, only indexes whose key changed are updated, unless
   * the index forces updates. For example, with two indexes where only the second key changes,
   * bt.update runs once. Multi-index old keys are decoded into a map once, lazily. If the record
   * moved, all entries are removed and rewritten.
   */
  private <VN> void updateIndexes(TableInfo bi, Row row, byte[] key, VN nvalue, StoredRecord r2) {
    if (r2.hasSameLocation(row.getRecord())) {
      HashMap<Integer, Object> mapv = null;
      Object newRow = nvalue;
      if (nvalue.getClass() == byte[].class) {
        newRow = Serializers.forClass(Object.class).read(new ByteBufferStream((byte[]) nvalue));
      }
      TableInfo.Index[] idxs = bi.getIndexes();
      for (TableInfo.Index idx : idxs) {
        TableHandle bt = this.getTable(idx.name);
        Object value = null;
        if (idxs.length == 1) {
          value = row.getKey();
        } else {
          if (mapv == null) {
            mapv = (HashMap<Integer, Object>) Serializers.forClass(Object.class).read(new ByteBufferStream(key));
          }
          value = bt.keyFromMap(mapv);
        }
        Object newKey = bt.keyOf(newRow);
        // unchanged index keys are skipped unless the index always needs an update
        if (!idx.forceUpdate() && Values.equal(value, newKey)) {
          continue;
        }
        bt.update(value, newKey, r2);
      }
    } else {
      this.removeIndexes(bi, row, key);
      this.writeIndexes(bi, r2, nvalue);
    }
  }

  /**
   * Transactional contexts draw from the shared sequences; otherwise the value is drawn within
   * this transaction's session.
   */
  public final long nextValue(short key, long increase) {
    if (context.transactional) {
      return this.context.getSequences().next(key, increase);
    }
    return this.context.getSequences().nextInSession(this.getStorage(), key, increase);
  }

  /**
   * Only transactional contexts can draw a value without a session.
   */
  public static long nextValueOf(final DatabaseContext context, short key, long increase) {
    if (context.transactional) {
      return context.getSequences().next(key, increase);
    }
    return Errors.notSupported();
  }
}
