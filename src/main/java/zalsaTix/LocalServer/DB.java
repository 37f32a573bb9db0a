/*
 * Wraps one lazily opened Database behind a chosen storage configuration: an in-memory byte
 * buffer, a cache, a read-only set of files, or a file store under a root path at a given address.
 * The first open builds the Database through a private LocalDatabaseServer subclass that hands
 * back the config and recycler held here. Each open then returns a new AutoBox over that shared
 * Database. close disposes it, so a later open builds a fresh one. setBoxRecycler only affects a
 * Database built after it, because the recycler is captured when open creates one. Static helpers
 * serialize values to a MemoryStream and back.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.LocalServer.IO.CacheStreamConfig;
import zalsaTix.LocalServer.IO.ReadonlyStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.bytecodes.ByteBufferStream;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.ObjectFormatter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;

@SuppressWarnings("resource")
public class DB implements Closeable {

	/**
	 * Root Path . A path for know where is zalsaTix database file
	 * 
	 * @param path
	 * @return
	 */
	public static String root(String path) {
		return BoxFileStreamConfig.Root(path);
	}

	/**
	 * Get a reasonable string to put in database
	 * 
	 * @param v
	 * @return
	 */
	public static String toString(Object v) {
		return ObjectFormatter.format(v);
	}

	/**
	 * Serialize value to a memory stream that can be stored in database
	 * 
	 * @param value
	 * @return
	 */
	public static <T> MemoryStream from(T value) {
		// A null value gives null rather than an empty stream, and to() maps null back to null.
		if (value == null) {
			return null;
		}
		// 1024 is only the starting capacity; the backing array can be longer than the written
		// data, so the stream length is taken from getPosition.
		ByteBufferStream o = new ByteBufferStream(1024);
		ByteTool.Serialize(value, o);
		return new MemoryStream(o.getArray(), 0, o.getPosition());
	}

	/**
	 * Deserialize a MemoryStream to a the specify object
	 * 
	 * @param toType
	 *            The type you want to get
	 * @param ms
	 *            The MemoryStream you stored in database
	 * @return
	 */
	public static <T> T to(Class<T> toType, final MemoryStream ms) throws RuntimeException {
		if (ms == null) {
			return null;
		}
		// An empty stream yields a fresh instance from the no-argument constructor; any failure
		// there is wrapped in a RuntimeException.
		if (ms.length == 0) {
			try {
				return toType.newInstance();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		// Decoding reads the backing buffer starting at ms.index, not at zero.
		return ByteTool.ObjectConvert(toType, MemoryStream.helper.getBuffer(ms), ms.index);
	}

	public DB(InputStream stream) {
		// The whole stream is read into memory first, so this DB is memory-backed like DB(byte[]).
		this(readAll(stream));
	}

	private static byte[] readAll(InputStream stream) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			// Stops when read returns -1 at end of stream; the stream is not closed here.
			for (int n; (n = stream.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} catch (Throwable e) {
			Errors.rethrow(e);
		}
		return out.toByteArray();
	}

	public DB(byte[] buffer) {
		// A null buffer becomes an empty one, so the memory config always gets an array.
		if (buffer == null) {
			buffer = new byte[0];
		}
		address = 1;
		config = new BoxMemoryStreamConfig(buffer);
	}

	public byte[] GetBuffer() {
		// Only the memory-backed mode has a buffer; every other mode returns null.
		if (config instanceof BoxMemoryStreamConfig) {
			return ((BoxMemoryStreamConfig) config).getBuffer();
		}
		return null;
	}

	/**
	 * Passing this empty array to DB(File...) selects the cache configuration.
	 */
	public static final File[] CacheDBArg = new File[0];

	public DB(File... files) {
		address = 1;
		if (files == null || files.length == 0) {
			config = new CacheStreamConfig();
		} else {
			config = new ReadonlyStreamConfig(files);
		}
	}

	public DB(long address, String rootPath) {
		this.address = address;
		config = new BoxFileStreamConfig();
		// A null or blank root keeps the file config's default root; otherwise FixRoot trims it
		// and ensures a trailing separator.
		if (rootPath != null && rootPath.trim().length() != 0) {
			((BoxFileStreamConfig) config).LocalRootPath = GlobalDatabaseConfig.FixRoot(rootPath);
		}
	}

	public DB() {
		// Chains through DB(1) to DB(1, null), so the default is address 1 with the default root.
		this(1);
	}

	public DB(String rootPath) {
		this(1, rootPath);
	}

	public DB(long address) {
		this(address, null);
	}

	/**
	 * Volatile so isClosed sees the null written by close without taking the lock.
	 */
	private volatile Database ldb;

	private DatabaseConfig config;
	private IBoxRecycler recycler;
	private long address;

	/**
	 * Open a connection (<code>AutoBox</code>) base on this database
	 * 
	 * @return
	 */
	public AutoBox open() throws UpdateException, RuntimeException {
		return open(0);
	}

	/**
	 * Open a connection (<code>AutoBox</code>) base on this database
	 * 
	 * @return
	 */
	public AutoBox open(long destAddress) throws UpdateException, RuntimeException {
		// The lock makes concurrent first opens build only one Database.
		synchronized (this) {
			if (ldb == null) {
				try {
					// A new server is made only when no Database is held; getInstance refuses an
					// address of 0.
					ldb = new FixedConfigServer(config, recycler).getInstance(address);
				} catch (UpdateException ue) {
					// On a schema update message the Database is kept before rethrowing, so a
					// later open reuses it without the exception.
					ldb = ue.database;
					throw ue;
				}
			}
		}
		return new AutoBox(ldb, destAddress);
	}

	/**
	 * Close current database
	 */
	@Override
	public void close() throws RuntimeException {
		synchronized (this) {
			if (ldb != null) {
				// Nulling after close lets the next open rebuild, and makes a second close do
				// nothing.
				ldb.close();
				ldb = null;
			}
		}
	}

	public boolean isClosed() {
		if (ldb == null) {
			return true;
		}
		return false;
	}

	public DatabaseConfig.Config getConfig() {
		return config.W;
	}

	public void setBoxRecycler(IBoxRecycler recycler) {
		this.recycler = recycler;
	}

	public DatabaseConfig minConfig() {
		// Shrinks the buffers to 64K file increment and swap threshold, 8K swap memory, 8 MB cache
		// and one reader; it returns the same config object.
		config.SwapFileBuffer = 1024 * 64;
		config.SwapMemoryBuffer = 8 * 1024;
		config.CacheLength = config.mb(8);

		config.FileIncSize = 1024 * 64;
		config.ReadStreamCount = 1;
		return config;
	}

	/**
	 * Ignores the address it is given and always supplies the config and recycler it was built
	 * with.
	 */
	private static final class FixedConfigServer extends LocalDatabaseServer {

		final DatabaseConfig cfg;
		final IBoxRecycler recycler;

		public FixedConfigServer(DatabaseConfig cfg, IBoxRecycler recycler) {
			this.cfg = cfg;
			this.recycler = recycler;
		}

		@Override
		protected DatabaseConfig BuildDatabaseConfig(long address) {
			return cfg;
		}

		@Override
		protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig cfg) {
			return recycler;
		}
	}

	public static final class AutoBox extends zalsaTix.LocalServer.AutoBox {

		public AutoBox(Database db, long address) {
			super(db, address);
		}
	}

}
