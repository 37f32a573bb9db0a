/*
 * Abstract closeable server whose getInstance yields the Database at a given address and may throw
 * UpdateException.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;

import java.io.Closeable;

public abstract class DatabaseServer implements Closeable {

    public abstract Database getInstance(long diskAddress) throws UpdateException, RuntimeException;
}
