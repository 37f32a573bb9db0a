/*
 * Abstract base for an open database tied to a fixed local address. cube delegates to the
 * subclass's cubeImpl to open a Box, while get wraps this database in a new AutoBox.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

import java.io.Closeable;
import java.util.HashMap;

public abstract class Database implements Closeable {

	private final long localAddress;

	public Database(long localDiskAddress) {
		localAddress = localDiskAddress;
	}

	public final long localAddress() {
		return localAddress;
	}

	public final Box cube(long diskAddress) {
		return cubeImpl(diskAddress);
	}

	protected abstract Box cubeImpl(long diskAddress);

	/**
	 * The no-argument forms use disk address 0.
	 */
	public final Box cube() {
		return cube(0);
	}

	public final AutoBox get() {
		return get(0);
	}

	public final AutoBox get(long destAddress) {
		return new AutoBox(this, destAddress);
	}

	public abstract IBoxRecycler getBoxRecycler();

	public abstract IBStreamReader createFileReader();

	public abstract HashMap<String, Object> getSchemata();

	public abstract DBStatus getStatus();

	@Override
	public abstract void close() throws RuntimeException;
}
