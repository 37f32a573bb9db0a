/*
 * Unchecked exception that keeps a reference to the Database it concerns. Whoever catches it can
 * report the message and go on using that database.
 */
package zalsaTix.LocalServer.E;

import zalsaTix.LocalServer.Database;

/**
 * The database opened, but a schema change from its config could not be applied; database stays
 * usable.
 */
public final class UpdateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public final Database database;

    public UpdateException(Database db, String msg) {
        super(msg);
        database = db;
    }
}
