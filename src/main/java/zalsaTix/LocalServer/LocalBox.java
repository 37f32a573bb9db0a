package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.CommitLog;
import zalsaTix.bytecodes.DbTransaction;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.Row;
import zalsaTix.bytecodes.StoredRecord;

public final class LocalBox extends Box {
	protected LocalBox(LocalDatabaseServer dbService, DbTransaction boxSession) {
		super(dbService, boxSession);
	}

	/**
	 * Select one object from the table by key
	 */
	public final <K, V> V SelectByKey(Class<V> valueType, String tableName, boolean updating, K key) {

		return boxImpl.readValue(valueType, tableName, updating, key);
	}

	/**
	 * A null result means nothing changed and yields DirectRef.NULL; otherwise the action is also
	 * recorded in the journal when the transaction has one.
	 */
	private DirectRef ReturnAction(String tableName, ActionType action, Row r) {
		if (r == null) {
			return DirectRef.NULL;
		} else {
			if (boxImpl.hasJournal()) {
				boxImpl.getStorage().journal(tableName, action, r);
			}
			StoredRecord ref = r.getRecord();
			return new DirectRef(ref.id, ref.length);
		}
	}

	/**
	 * Insert one obj to the table
	 */
	public final <V> DirectRef Insert(String tablename, V obj, int sizeHint) {
		// A null object is a no-op returning DirectRef.NULL.
		if (obj == null) {
			return DirectRef.NULL;
		}
		return ReturnAction(tablename, ActionType.Insert, boxImpl.insertValue(tablename, obj, sizeHint));
	}

	/**
	 * Delete obj from the table by key
	 */
	public final <K> DirectRef Delete(String tablename, K skey) {
		return ReturnAction(tablename, ActionType.Delete, boxImpl.deleteRow(tablename, skey));
	}

	/**
	 * Update one row by key
	 */
	public final <K, V> DirectRef Update(String tableName, K key, V obj) {
		if (obj == null) {
			return DirectRef.NULL;
		}
		return ReturnAction(tableName, ActionType.Update, boxImpl.replaceRow(tableName, key, obj));
	}

	public final String getIndexName(String ql) {
		return QueryParser.parse(ql, boxImpl).indexName;
	}

	public final String getExpression(String ql) {
		return QueryParser.parse(ql, boxImpl).toString();
	}

	/**
	 * Submit action to database, with inBox
	 */
	public final CommitResult commit(byte[][] inBox) {
		// An empty or null batch commits nothing and reports OK.
		if (inBox == null || inBox.length == 0) {
			return CommitResult.OK;
		}
		CommitLog ci = CommitLog.combine(inBox);
		return boxImpl.commitLocal(ci);
	}

	public final Socket getSocket() {
		return boxImpl.getStorage().socket;
	}

}
