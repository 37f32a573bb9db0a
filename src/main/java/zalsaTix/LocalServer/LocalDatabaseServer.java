package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.as;
import zalsaTix.bytecodes.at;
import zalsaTix.bytecodes.b;
import zalsaTix.bytecodes.ba;
import zalsaTix.bytecodes.bc;
import zalsaTix.bytecodes.bj;
import zalsaTix.bytecodes.bk;
import zalsaTix.bytecodes.by;
import zalsaTix.bytecodes.dj;
import zalsaTix.bytecodes.dl;
import zalsaTix.bytecodes.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class LocalDatabaseServer extends DatabaseServer {

	/**
	 * Wraps one opened database and unregisters itself from its server on close.
	 */
	public final static class LocalDatabase extends Database {

		private as db;
		private LocalDatabaseServer server;

		protected LocalDatabase(LocalDatabaseServer server, as db) {
			super(db.b());
			this.db = db;
			this.server = server;
		}

		@Override
		public IBoxRecycler getBoxRecycler() {
			return db.j();
		}

		@Override
		public IBStreamReader createFileReader() {
			return db.a();
		}

		@Override
		protected LocalBox cubeImpl(long diskAddress) {
			// Every call opens a new session under a fresh random socket id.
			n session = db.a(Socket.Create(UUID.randomUUID(), db.b(), diskAddress));
			return new LocalBox(server, session);
		}

		public void close() {
			// Later close() calls are no-ops once server is cleared.
			if (server != null) {
				server.RemoveFromDataBases(db.b());
				db = (as) by.a(db);
				server = null;
			}
		}

		public Object gdb() {
			return db;
		}

		@Override
		public HashMap<String, Object> getSchemata() {
			bc s = db.f().a();
			HashMap<String, Object> root = new HashMap<String, Object>();

			for (ba e : s.b()) {
				HashMap<String, Object> o = new HashMap<String, Object>();
				root.put(e.b_3, o);
				o.put("TableName", e.b_3);
				ArrayList<Object> indexs = new ArrayList<Object>();
				o.put("Indexes", indexs);
				for (ba.c f : e.e) {
					HashMap<String, Object> indexObj = new HashMap<String, Object>();
					indexs.add(indexObj);
					indexObj.put("TableName", f.b_3);
					indexObj.put("IndexName", f.a_3);
					indexObj.put("IsKey", f.e);
					indexObj.put("IsUnique", f.c);
					ArrayList<Object> cols = new ArrayList<Object>();
					indexObj.put("Columns", cols);
					for (ba.b m : f.d) {
						HashMap<String, Object> mObj = new HashMap<String, Object>();
						cols.add(mObj);
						mObj.put("Name", m.a);
						mObj.put("Type", m.b_3.b_3);
						mObj.put("Length", m.c);
					}
				}
			}
			ArrayList<Object> notFullIndexQL = new ArrayList<Object>();
			ArrayList<Object> fullIndexQL = new ArrayList<Object>();
			root.put("__NotFullIndexQL", notFullIndexQL);
			root.put("__FullIndexQL", fullIndexQL);
			// Queries are split into two lists depending on whether either of two markers is found
			// in them; each entry is {key, query text, count}.
			for (Map.Entry kv : s.e.a) {
				bc.a value = (bc.a) kv.getValue();
				String ql = bj.a(value.a);
				if (bj.a(value.a, bk.n) != null || bj.a(value.a, bk.o) != null) {

					notFullIndexQL.add(new String[] { (String) kv.getKey(), ql, Long.toString(value.b) });
				} else {
					fullIndexQL.add(new String[] { (String) kv.getKey(), ql, Long.toString(value.b) });

				}

			}
			return root;
		}

		@Override
		public DBStatus getStatus() {
			DBStatus status = new DBStatus();
			status.BoxCount = db.e().a_3.get();
			status.Shutdown = db.e().b_3;
			return status;
		}
	}

	private dj<Long, LocalDatabase> databases = new dj<Long, LocalDatabase>();

	public void close() throws RuntimeException {
		if (databases != null) {
			synchronized (databases) {
				// Iterates over a copy, since each close() removes itself from the map.
				for (LocalDatabase db : new dl<LocalDatabase>(databases.d())) {
					db.close();
				}
				databases = null;
			}
		}
	}

	private void RemoveFromDataBases(long address) {
		synchronized (databases) {
			databases.d(address);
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
		// One LocalDatabase per address; repeat calls return the cached instance.
		synchronized (databases) {
			LocalDatabase db = databases.a(diskAddress);
			if (db == null) {
				// Address 0 is rejected before any file is opened.
				if (diskAddress == 0) {
					b.a("Address==0");
				}
				DatabaseConfig dc = BuildDatabaseConfig(diskAddress);
				IBoxRecycler boxReycler = BuildBoxRecycler(diskAddress, dc);
				String name = GetNameByAddr(diskAddress);
				as gdb = new as(diskAddress, name, dc, boxReycler);
				String message = null;
				if (gdb.d) {
					message = at.a(gdb);
				}
				// The database is registered before UpdateException is thrown, so the caller
				// receives a usable handle and a later lookup finds it.
				db = new LocalDatabase(this, gdb);
				databases.a(diskAddress, db);
				if (message != null) {
					throw new UpdateException(db, message);
				}
			}
			return db;
		}
	}

	protected String GetNameByAddr(long diskAddress) {
		return DatabaseConfig.GetNameByAddrDefault(diskAddress);
	}

	protected IBoxRecycler BuildBoxRecycler(long diskAddress, DatabaseConfig config) {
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
