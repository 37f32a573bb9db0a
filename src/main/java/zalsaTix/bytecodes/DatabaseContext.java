/*
 * Holds one opened database. It opens the file streams through FileLayer, wraps them in a
 * StorageEngine, and then either lays out a fresh file or loads the existing one. Only after that
 * does it ask the schema manager whether the config's metadata differs, which sets schemaPending.
 * openTransaction hands out transactions, each on an engine session for the given socket, and
 * close releases the engine.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An opened database. A positive address is transactional; a negative one is a slave that takes
 * other databases' logs.
 */
public final class DatabaseContext implements Disposable {

    public final long address;
    public final boolean transactional;
    /**
     * Ids come straight from the sequences, without a box.
     */
    public final boolean directIdAllocation;
    public final AtomicInteger boxCount = new AtomicInteger();
    /**
     * What stopped the database, else null.
     */
    public volatile Throwable shutdown;
    /**
     * The config declares tables or indexes the file lacks.
     */
    public boolean schemaPending;
    final String name;
    private final DatabaseConfig config;
    private final IBoxRecycler journal;
    private final SchemaManager schemas = new SchemaManager();
    private final Sequences sequences = new Sequences();
    private final StorageEngine engine;

    public DatabaseContext(long address, String name, DatabaseConfig config, IBoxRecycler journal) {
        this.address = address;
        this.name = name;
        this.config = config;
        this.journal = journal;
        // Zero counts as non-transactional, like a negative address.
        this.transactional = address > 0;
        // Tied to transactional, so only a positive address allocates ids directly.
        this.directIdAllocation = transactional;
        engine = new StorageEngine(this, FileLayer.open(config, name, journal));
        // An empty file of length zero is laid out from scratch; any other file has its existing
        // layout read.
        if (engine.file.isNew()) {
            engine.create();
        } else {
            engine.load();
        }
        // A non-transactional context never reports a pending schema whatever the config declares,
        // and the && skips differs for it entirely.
        schemaPending = transactional && schemas.differs((Schema) config.Metadata());
    }

    public IBoxRecycler getJournal() {
        return journal;
    }

    public SchemaManager getSchemaManager() {
        return schemas;
    }

    public Sequences getSequences() {
        return sequences;
    }

    public DatabaseConfig getConfig() {
        return config;
    }

    public DbTransaction openTransaction(Socket socket) {
        // Counted before the session is opened.
        boxCount.incrementAndGet();
        return new DbTransaction(this, engine.openSession(socket));
    }

    public IBStreamReader createFileReader() {
        // Each call opens a new Read stream on the file; the context keeps no reference to the
        // reader it returns.
        return new IBStreamReader(config.CreateStream(name, StreamAccess.Read));
    }

    @Override
    public void close() {
        engine.close();
    }
}
