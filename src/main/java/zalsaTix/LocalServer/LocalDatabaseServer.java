/*
 * Keeps one LocalDatabase per disk address in a map. getInstance builds a missing one from the
 * subclass's config, recycler and file name, and runs any pending schema update. It registers the
 * database before reporting the update message as an UpdateException. Each LocalDatabase wraps a
 * DatabaseContext, opens a new transaction for every cube call and removes itself from the map
 * when closed. The server's close closes every registered database and then drops the map.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.DatabaseContext;
import zalsaTix.bytecodes.DbTransaction;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.Schema;
import zalsaTix.bytecodes.SchemaManager;
import zalsaTix.bytecodes.SimpleList;
import zalsaTix.bytecodes.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class LocalDatabaseServer extends DatabaseServer {

	public final static class LocalDatabase extends Database {

		private DatabaseContext db;
		private LocalDatabaseServer server;

		protected LocalDatabase(LocalDatabaseServer server, DatabaseContext db) {
			super(db.address);
			this.db = db;
			this.server = server;
		}

		@Override
		public IBoxRecycler getBoxRecycler() {
			return db.getJournal();
		}

		@Override
		public IBStreamReader createFileReader() {
			return db.createFileReader();
		}

		@Override
		protected LocalBox cubeImpl(long diskAddress) {
			// Every cube opens its own transaction on a socket made from a random UUID, this
			// database's address and the target disk address.
			DbTransaction session = db.openTransaction(Socket.Create(UUID.randomUUID(), db.address, diskAddress));
			return new LocalBox(server, session);
		}

		public void close() {
			// Clearing server makes a second close do nothing.
			if (server != null) {
				// Removal comes before dispose so a later getInstance for this address builds a
				// new database.
				server.RemoveFromDataBases(db.address);
				db = Disposer.dispose(db);
				server = null;
			}
		}

		public Object gdb() {
			return db;
		}

		@Override
		public HashMap<String, Object> getSchemata() {
			// Builds a nested map of table name to TableName and Indexes, where each index lists
			// its flags and Columns with Name, Type and Length.
			Schema s = db.getSchemaManager().current();
			HashMap<String, Object> root = new HashMap<String, Object>();

			for (TableInfo e : s.tables()) {
				HashMap<String, Object> o = new HashMap<String, Object>();
				root.put(e.name, o);
				o.put("TableName", e.name);
				ArrayList<Object> indexes = new ArrayList<Object>();
				o.put("Indexes", indexes);
				for (TableInfo.Index f : e.getIndexes()) {
					HashMap<String, Object> indexObj = new HashMap<String, Object>();
					indexes.add(indexObj);
					indexObj.put("TableName", f.tableName);
					indexObj.put("IndexName", f.name);
					indexObj.put("IsKey", f.isKey);
					indexObj.put("IsUnique", f.unique);
					ArrayList<Object> cols = new ArrayList<Object>();
					indexObj.put("Columns", cols);
					for (TableInfo.Column m : f.columns) {
						HashMap<String, Object> mObj = new HashMap<String, Object>();
						cols.add(mObj);
						mObj.put("Name", m.name);
						mObj.put("Type", m.type.name());
						mObj.put("Length", m.length);
					}
				}
			}
			ArrayList<Object> notFullIndexQL = new ArrayList<Object>();
			ArrayList<Object> fullIndexQL = new ArrayList<Object>();
			// The two query lists sit in the same map as the tables under double-underscore keys.
			root.put("__NotFullIndexQL", notFullIndexQL);
			root.put("__FullIndexQL", fullIndexQL);
			// Queries are split into two lists by whether they scan or sort beyond their index; each
			// entry is {query text, index name, count}.
			for (Map.Entry<String, Schema.Query> kv : s.queries.entrySet()) {
				Schema.Query value = kv.getValue();
				String indexName = value.statement.indexName;
				if (value.statement.scan || value.statement.sort) {

					notFullIndexQL.add(new String[] { kv.getKey(), indexName, Long.toString(value.count) });
				} else {
					fullIndexQL.add(new String[] { kv.getKey(), indexName, Long.toString(value.count) });

				}

			}
			return root;
		}

		@Override
		public DBStatus getStatus() {
			DBStatus status = new DBStatus();
			// A snapshot taken at call time; later changes are not reflected.
			status.BoxCount = db.boxCount.get();
			status.Shutdown = db.shutdown;
			return status;
		}
	}

	private HashMap<Long, LocalDatabase> databases = new HashMap<Long, LocalDatabase>();

	public void close() throws RuntimeException {
		if (databases != null) {
			synchronized (databases) {
				// The values are copied first because each close calls RemoveFromDataBases, which
				// changes the map; the re-entrant lock lets that nested synchronized block
				// proceed.
				for (LocalDatabase db : new SimpleList<LocalDatabase>(databases.values())) {
					db.close();
				}
				databases = null;
			}
		}
	}

	private void RemoveFromDataBases(long address) {
		synchronized (databases) {
			databases.remove(address);
		}
	}

	/**
	 * Get or Create a suitable database
	 * 
	 * @param diskAddress
	 * @return
	 */
	@Override
	public Database getInstance(long diskAddress) throws UpdateException, RuntimeException {
		synchronized (databases) {
			LocalDatabase db = databases.get(diskAddress);
			if (db == null) {
				// Address 0 is only refused when nothing is cached for it.
				if (diskAddress == 0) {
					Errors.raise("Address==0");
				}
				DatabaseConfig dc = BuildDatabaseConfig(diskAddress);
				IBoxRecycler boxRecycler = BuildBoxRecycler(diskAddress, dc);
				String name = GetNameByAddr(diskAddress);
				DatabaseContext gdb = new DatabaseContext(diskAddress, name, dc, boxRecycler);
				String message = null;
				// SchemaManager.update returns a message or null, and only a non-null message is
				// thrown.
				if (gdb.schemaPending) {
					message = SchemaManager.update(gdb);
				}
				db = new LocalDatabase(this, gdb);
				// The database is registered before throwing, so the exception carries a usable
				// database and the next call returns the cached one silently.
				databases.put(diskAddress, db);
				if (message != null) {
					throw new UpdateException(db, message);
				}
			}
			return db;
		}
	}

	protected String GetNameByAddr(long diskAddress) {
		// For example, address 5 gives "db5.ibx" and -5 gives "db_5.ibx".
		return DatabaseConfig.GetNameByAddrDefault(diskAddress);
	}

	protected IBoxRecycler BuildBoxRecycler(long diskAddress, DatabaseConfig config) {
		// The default gives no recycler; subclasses override this to supply one.
		return null;
	}

	/**
	 * Custom DatabaseConfig
	 * 
	 * @param diskAddress
	 * @return
	 */
	protected abstract DatabaseConfig BuildDatabaseConfig(long diskAddress);

}
