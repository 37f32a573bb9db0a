package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.bytecodes.PropertyAccessor;
import zalsaTix.bytecodes.Schema;
import zalsaTix.bytecodes.TableInfo;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Defaults give 128K file growth, a 32 MB cache and a 512K swap threshold.
 */
public class DatabaseConfig implements Closeable {

	/**
	 * Database File Auto Increase Size
	 */
	public int FileIncSize;

	/**
	 * Database Cache Length
	 */
	public long CacheLength;

	/**
	 * single database count of IOStream readers
	 */
	public byte ReadStreamCount;

	/**
	 * How much size of database file, starting make swap file
	 */
	public int SwapFileBuffer;

	/**
	 * Swap memory cache size
	 */
	public int SwapMemoryBuffer;

	public final Config W;

	/**
	 * Creates the stream for a file name, none by default
	 */
	public IBStream CreateStream(String fileName, StreamAccess access) {
		// Base implementation creates no stream; IsSupported on this base class would fail on the
		// null stream.
		return null;
	}

	public boolean ExistsStream(String fileName) {
		return true;
	}

	protected DatabaseConfig() {
		W = new Config(this);
		FileIncSize = 2 * 64 * 1024;// 128K
		CacheLength = mb(32);
		ReadStreamCount = 1;
		SwapFileBuffer = 8 * 64 * 1024;// 512K
		SwapMemoryBuffer = 16 * 1024;// 16K
	}

	/**
	 * @param m
	 *            is mega-byte
	 * @return is byte
	 */
	public final long mb(long m) {
		// Values below 1 are raised to 1, so mb(0) returns 1048576 bytes rather than zero.
		if (m < 1) {
			m = 1;
		}
		return m * 1024 * 1024;
	}

	/**
	 * Choose swap type.
	 * 
	 * @return SwapType.None when SwapFileBuffer is below 1, otherwise
	 *         SwapType.Last
	 */
	public SwapType GetSwapType() {
		// Setting SwapFileBuffer to 0 or less turns swapping off.
		return SwapFileBuffer < 1 ? SwapType.None : SwapType.Last;
	}

	/**
	 * @return The creater of per database
	 */
	public String GetDataBaseCreater() {
		// A new random value on every call, so each database gets a distinct creator.
		return UUID.randomUUID().toString();
	}

	private Schema _metadatas = new Schema();

	/**
	 * @return The Metadata
	 */
	public final Object Metadata() {
		return _metadatas;
	}

	/**
	 * set Metadata
	 */
	public final void Metadata(final Object dict) {
		// The argument must be the same metadata type returned by Metadata(); any other object
		// fails the cast.
		_metadatas = (Schema) dict;
	}

	/**
	 * Ensure that: Primary key is column(T).
	 * 
	 * @param tableName
	 *            database table name
	 * @param columns
	 *            Column names
	 */
	public final <T> void EnsureTable(Class<T> tableType, String tableName, String... columns) {
		// The table must be ensured before its indexes, since EnsureIndex looks the table up by
		// name.
		_metadatas.addTable(TableInfo.create(tableType, tableName, columns));
	}

	/**
	 * Ensure that: Index is column(T)
	 * 
	 * @param tableName
	 *            database table name
	 * @param unique
	 *            whether the index is unique
	 * @param columns
	 *            Column names
	 */
	public final <T> void EnsureIndex(Class<T> tableType, String tableName, boolean unique, String... columns) {
		_metadatas.getTable(tableName).addIndex(tableType, unique, columns);
	}

	/**
	 * Ensure that: Index is column(T)
	 * 
	 * @param tableName
	 *            database table name
	 * @param columns
	 *            Column names
	 */
	public final <T> void EnsureIndex(Class<T> tableType, String tableName, String... columns) {
		EnsureIndex(tableType, tableName, false, columns);
	}

	/**
	 * Ensure that: Update Increment Index is column(T)
	 * 
	 * @param tableName
	 *            database table name
	 * @param columns
	 *            Column names
	 */
	public final <T> void EnsureUpdateIncrementIndex(Class<T> tableType, String tableName, String... columns) {
		_metadatas.getTable(tableName).addUpdateIncrementIndex(tableType, columns);
	}

	@Override
	public void close() {
	}

	public final static class Config {

		public final DatabaseConfig DBConfig;

		public Config(DatabaseConfig cfg) {
			DBConfig = cfg;
		}

		/**
		 * Rebuilds the shared type dictionary with every key passed through the column name
		 * converter.
		 */
		private void ReNameTypeObject() {
			HashMap<String, Object> old = PropertyAccessor.sample;
			HashMap<String, Object> newDic = new HashMap<String, Object>();
			for (Map.Entry<String, Object> kv : old.entrySet()) {
				newDic.put(TableInfo.columnName(kv.getKey()), kv.getValue());
			}
			PropertyAccessor.sample = newDic;
		}

		public final <T> Config ensureTable(Class<T> tableType, String tableName, String... columns) {
			DBConfig.EnsureTable(tableType, tableName, columns);
			return this;
		}

		public final <T> Config ensureIndex(Class<T> tableType, String tableName, boolean unique,
				String... columns) {
			DBConfig.EnsureIndex(tableType, tableName, unique, columns);
			return this;
		}

		public final <T> Config ensureIndex(Class<T> tableType, String tableName, String... columns) {
			DBConfig.EnsureIndex(tableType, tableName, columns);
			return this;
		}

		public final <T> Config ensureUpdateIncrementIndex(Class<T> tableType, String tableName, String... columns) {
			DBConfig.EnsureUpdateIncrementIndex(tableType, tableName, columns);
			return this;
		}

		public final Config ensureTable(String tableName, final Object tableType, String... columns) {
			if (tableType instanceof Class) {
				DBConfig.EnsureTable((Class<?>) tableType, tableName, columns);
				return this;
			}
			// Non-Class table types must be Maps; each call swaps a shared static dictionary, so
			// Sync serializes all such calls.
			Map<String, Object> obj = (Map<String, Object>) tableType;
			synchronized (Sync) {
				PropertyAccessor.sample = new HashMap<String, Object>(BoxSystem.TypeConvert.ToHashMap(obj));
				try {
					// With no columns given, every key of the map becomes a column, in the map's
					// iteration order.
					if (columns == null || columns.length < 1 || columns[0] == null) {
						columns = obj.keySet().toArray(new String[obj.size()]);
					}
					ReNameTypeObject();
					return ensureTable(tableName, Local.class, columns);
				} finally {
					// The shared dictionary is always cleared, even when registration throws.
					PropertyAccessor.sample = null;
				}
			}
		}

		public final Config ensureIndex(String tableName, Object tableType) {
			return ensureIndex(tableName, tableType, (String[]) null);
		}

		public final Config ensureIndex(String tableName, Object tableType, String... columns) {
			return ensureIndex(tableName, tableType, false, columns);
		}

		private static final Object Sync = new Object();

		public final Config ensureIndex(String tableName, final Object tableType, boolean unique,
				String... columns) {
			if (tableType instanceof Class) {
				DBConfig.EnsureIndex((Class<?>) tableType, tableName, unique, columns);
				return this;
			}
			Map<String, Object> obj = (Map<String, Object>) tableType;
			synchronized (Sync) {
				PropertyAccessor.sample = new HashMap<String, Object>(BoxSystem.TypeConvert.ToHashMap(obj));
				try {
					if (columns == null || columns.length < 1 || columns[0] == null) {
						columns = obj.keySet().toArray(new String[obj.size()]);
					}
					ReNameTypeObject();
					return ensureIndex(tableName, Local.class, unique, columns);
				} finally {
					PropertyAccessor.sample = null;
				}
			}
		}

		public final Config ensureUpdateIncrementIndex(String tableName, final Object tableType, String... columns) {
			if (tableType instanceof Class) {
				DBConfig.EnsureUpdateIncrementIndex((Class<?>) tableType, tableName, columns);
				return this;
			}
			Map<String, Object> obj = (Map<String, Object>) tableType;
			synchronized (Sync) {
				PropertyAccessor.sample = new HashMap<String, Object>(BoxSystem.TypeConvert.ToHashMap(obj));
				try {
					if (columns == null || columns.length < 1 || columns[0] == null) {
						columns = obj.keySet().toArray(new String[obj.size()]);
					}
					// Unlike the table and index variants, keys are not renamed before
					// registration.
					return ensureUpdateIncrementIndex(tableName, Local.class, columns);
				} finally {
					PropertyAccessor.sample = null;
				}
			}
		}
	};

	/**
	 * Negative addresses swap '-' for '_', e.g. -5 gives "db_5.ibx" and 5 gives "db5.ibx".
	 */
	public static String GetNameByAddrDefault(long diskAddress) {
		StringBuilder sb = new StringBuilder();
		sb.append("db");
		sb.append(Long.toString(diskAddress).replace('-', '_'));
		sb.append(".ibx");
		return sb.toString();
	}

	public boolean IsSupported(String tmpFileName) {
		if (tmpFileName == null) {
			tmpFileName = "_DB_RW_Test_";
		}
		// Probes whether a reader sees a writer's later flushed bytes: it writes 5,5, reads once,
		// rewrites 6,6, then expects 6 at offset 1.
		IBStream w = CreateStream(tmpFileName, StreamAccess.ReadWrite);
		try {
			IBStream r = CreateStream(tmpFileName, StreamAccess.Read);
			try {
				w.Write(0, new byte[] { 5, 5 }, 0, 2);
				w.Flush();
				r.Read(0, new byte[1], 0, 1);
				w.Write(0, new byte[] { 6, 6 }, 0, 2);
				w.Flush();
				byte[] buf = new byte[1];
				r.Read(1, buf, 0, 1);
				return buf[0] == 6;
			} finally {
				r.Dispose();
			}
		} finally {
			w.Dispose();
		}
	}

}
