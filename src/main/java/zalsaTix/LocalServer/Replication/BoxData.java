/*
 * Wraps a serialized commit log and replays it on a database in two ways. getActions parses the
 * log into BEntity records and resolves insert and update values through the log's value
 * references. masterReplicate re-runs those actions as inserts, updates and deletes on one box
 * opened for the destination, then commits and closes it; masterReplicate2 returns that box
 * uncommitted and leaves commit and close to the caller. slaveReplicate passes the raw log bytes
 * straight to a box's commit, and Convert supplies those bytes, also for Mirror.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.LocalServer.VEntity;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.ValueRef;
import zalsaTix.bytecodes.CommitLog;

import java.util.ArrayList;

public final class BoxData {

    /**
     * A log's parsed entities together with the Socket the log carried.
     */
    public static final class Actions extends ArrayList<BEntity> {

        private static final long serialVersionUID = 7171584070593734255L;

        public Socket Socket;
    }

    /**
     * Raw log bytes; toBytes hands back this same array.
     */
    private final byte[] data;

    public BoxData(byte[] data) {
        this.data = data;
    }

    public byte[] toBytes() {
        return data;
    }

    @SuppressWarnings("rawtypes")
    public Actions getActions() {
        CommitLog log = CommitLog.parse(data, true);
        Actions cur = new Actions();
        cur.Socket = log.socket;
        // A log with no entities still gives an empty list that carries the socket.
        if (log.entities == null) {
            return cur;
        }
        for (VEntity d : log.entities) {
            byte[] value = null;
            // Only updates and inserts load a value from the log's value records. A delete and
            // any other action leave Value null.
            switch (d.ActionType.Ord) {
                case ActionType.Ord_Update:
                case ActionType.Ord_UpdateNoIndex:
                case ActionType.Ord_Insert:
                    value = log.values
                            .find((ValueRef) d.Value)
                            .read(null)
                            .toBytes();
                    break;
                case ActionType.Ord_Delete:
                default:
                    break;
            }
            BEntity be = new BEntity();
            be.TableName = d.TableName;
            be.ActionType = d.ActionType;
            be.Key = d.Key;
            be.Value = value;
            // Length and AppID come from the value reference for every action, deletes included,
            // so each entity's Value must be a ValueRef.
            be.Length = ((ValueRef) d.Value).length;
            be.AppID = ((ValueRef) d.Value).appID;
            cur.add(be);
        }
        return cur;
    }

    public CommitResult slaveReplicate(Database self) {
        return slaveReplicate(self, this);
    }

    public CommitResult masterReplicate(Database self) {
        return masterReplicate(self, this);

    }

    public static CommitResult masterReplicate(Database self, BoxData... data) {
        return masterReplicate(self, Long.MAX_VALUE, data);
    }

    /**
     * Returns OK without committing when no input held any actions; the box is closed even if
     * commit throws.
     */
    public static CommitResult masterReplicate(Database self, long dest, BoxData... data) {
        Box box = masterReplicate2(self, dest, data);
        if (box == null) {
            return CommitResult.OK;
        }
        try {
            return box.commit();
        } finally {
            box.close();
        }
    }

    /**
     * Opens at most one box, at the first non-empty action list, and applies every later action to
     * it. For example, logs with 0, 2 and 1 actions open one box and apply 3 actions. On any
     * failure the box is disposed before the error is rethrown.
     */
    public static Box masterReplicate2(Database self, long dest, BoxData... data) {
        Box box = null;
        if (data == null || data.length < 1) {
            return box;
        }
        try {
            for (BoxData d : data) {
                Actions cur = d.getActions();
                if (cur == null || cur.size() <= 0) {
                    continue;
                }
                box = box == null ? self.cube(dest) : box;
                for (BEntity op : cur) {
                    MasterAction(op, (LocalBox) box);
                }
            }
            return box;
        } catch (Throwable e) {
            Disposer.dispose(box);
            return Errors.rethrow(e);
        }
    }

    private static boolean MasterAction(BEntity op, LocalBox box) {
        switch (op.ActionType.Ord) {
            case ActionType.Ord_Insert:
                return box.Insert(op.TableName, op.Value, op.Length).has();
            // An update that affects nothing falls back to inserting the same value and length.
            case ActionType.Ord_Update:
                if (box.Update(op.TableName, op.Key, op.Value).has()) {
                    return true;
                }
                return box.Insert(op.TableName, op.Value, op.Length).has();
            case ActionType.Ord_Delete:
                return box.Delete(op.TableName, op.Key).has();
        }
        // Any other action, UpdateNoIndex included, reaches Errors.unexpected. The caller ignores
        // the boolean result.
        return Errors.unexpected();
    }

    /**
     * Keeps the input order; a null element throws NullPointerException.
     */
    protected static byte[][] Convert(BoxData[] data) {
        byte[][] rs = new byte[data.length][];
        for (int i = 0; i < data.length; ++i) {
            rs[i] = data[i].toBytes();
        }
        return rs;
    }

    /**
     * The logs are committed as raw bytes, in input order and without parsing, and the box is
     * closed even if commit throws.
     */
    public static CommitResult slaveReplicate(Database self, BoxData... data) {
        if (data == null || data.length < 1) {
            return CommitResult.OK;
        }
        LocalBox box = (LocalBox) self.cube();
        try {
            return box.commit(Convert(data));
        } finally {
            box.close();
        }
    }
}
