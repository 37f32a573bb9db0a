package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.bf;
import zalsaTix.bytecodes.bj;
import zalsaTix.bytecodes.ca;
import zalsaTix.bytecodes.k;
import zalsaTix.bytecodes.n;
import zalsaTix.bytecodes.x;

public final class LocalBox extends Box {
	protected LocalBox(LocalDatabaseServer dbService, n boxSession) {
		super(dbService, boxSession);
	}

	/**
	 * Select one object from the table by key
	 */
	public final <K, V> V SelectByKey(Class<V> table, String tableName, boolean keep, K paramArray) {

		return boxImpl.a(table, tableName, keep, paramArray);
	}

	/**
	 * A null result means nothing changed and yields DirectRef.NULL; otherwise the action is also
	 * recorded when the session's check is true.
	 */
	private DirectRef ReturnAction(String tableName, ActionType action, k r) {
		if (r == null) {
			return DirectRef.NULL;
		} else {
			if (boxImpl.a()) {
				boxImpl.b().a(tableName, action, r);
			}
			ca ref = r.b();
			return new DirectRef(ref.c, ref.d);
		}
	}

	/**
	 * Insert one obj to the table
	 */
	public final <V> DirectRef Insert(String tablename, V obj, int lockSecond) {
		// A null object is a no-op returning DirectRef.NULL.
		if (obj == null) {
			return DirectRef.NULL;
		}
		return ReturnAction(tablename, ActionType.Insert, boxImpl.a(tablename, obj, lockSecond));
	}

	/**
	 * Delete obj from the table by key
	 */
	public final <K> DirectRef Delete(String tablename, K skey) {
		return ReturnAction(tablename, ActionType.Delete, boxImpl.a(tablename, skey));
	}

	/**
	 * Update one row by key
	 */
	public final <K, V> DirectRef Update(String tableName, K starts, V obj) {
		if (obj == null) {
			return DirectRef.NULL;
		}
		return ReturnAction(tableName, ActionType.Update, boxImpl.a(tableName, starts, obj));
	}

	public final String getIndexName(String linq) {
		return bj.a(bf.a(linq, boxImpl));
	}

	public final String getExpression(String linq) {
		return bf.a(linq, boxImpl).toString();
	}

	/**
	 * Submit action to database, with inBox
	 */
	public final CommitResult commit(byte[][] inBox) {
		// An empty or null batch commits nothing and reports OK.
		if (inBox == null || inBox.length == 0) {
			return CommitResult.OK;
		}
		x ci = x.a(inBox);
		return boxImpl.a(ci);
	}

	public final Socket getSocket() {
		return boxImpl.b().e;
	}

}
