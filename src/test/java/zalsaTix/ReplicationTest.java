/*
 * Checks the replication paths of a database. A recycler receives every commit's log, and those
 * logs rebuild the same rows in another database by slave replay, by master replay, or by a
 * byte-level mirror. Recorder captures the callbacks and the logs, and db() builds each database
 * with the Member table, registers it for closeAll and attaches the recycler. Logs are taken in
 * commit order through Recorder.from and fed to the target in that same order.
 */
package zalsaTix;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.DirectRef;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.HeaderInfo;
import zalsaTix.LocalServer.Replication.IBStreamReader;
import zalsaTix.LocalServer.Replication.IBoxRecycler2;
import zalsaTix.LocalServer.Replication.Mirror;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.exceptions.NotTransactional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class ReplicationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<DB> dbs = new ArrayList<DB>();

    /** Keeps every callback in order, and every log with the socket it came with. */
    static class Recorder implements IBoxRecycler2 {
        final List<String> events = new ArrayList<String>();
        final List<BoxData> logs = new ArrayList<BoxData>();
        final List<Socket> sockets = new ArrayList<Socket>();

        public synchronized void onReceiving(Socket socket) {
            events.add("receiving");
        }

        public synchronized void onReceived(Socket socket, BoxData data) {
            events.add("received");
            logs.add(data);
            sockets.add(socket);
        }

        public synchronized void onFlushed(Socket socket) {
            events.add("flushed");
        }

        /**
         * Copies the logs from index first onward, so later commits do not change an array already
         * handed to a replay.
         */
        synchronized BoxData[] from(int first) {
            return logs.subList(first, logs.size()).toArray(new BoxData[0]);
        }
    }

    @After
    public void closeAll() {
        for (DB db : dbs) {
            db.close();
        }
    }

    /**
     * The tests pass null as recycler for databases that only receive logs; every DB made here is
     * closed by closeAll.
     */
    private DB db(long address, File root, Recorder recycler) {
        DB db = new DB(address, root.getPath());
        dbs.add(db);
        db.getConfig().ensureTable(Member.class, "Member", "ID");
        db.setBoxRecycler(recycler);
        return db;
    }

    private static String name(AutoBox a, long id) {
        return a.selectKey(Member.class, "Member", id).Name;
    }

    /**
     * Asserts that the log holds exactly one action, on Member, and returns it.
     */
    private static BEntity only(BoxData data) {
        List<BEntity> actions = data.getActions();
        assertEquals(1, actions.size());
        assertEquals("Member", actions.get(0).TableName);
        return actions.get(0);
    }

    @Test
    public void recyclerReceivesEachCommitInOrder() throws Exception {
        Recorder r = new Recorder();
        AutoBox a = db(1, folder.getRoot(), r).open();
        // Opening the new file already commits at least one log, so all later counts are taken
        // from this baseline.
        int created = r.logs.size();
        assertTrue("creating the file is a commit", created >= 1);
        assertTrue(a.insert("Member", new Member(1, "ann")));
        assertTrue(a.update("Member", 1L, new Member(1, "bob")));
        // Key 1 still exists after the update, so this insert fails as a duplicate and must add no
        // log.
        assertFalse("a failed commit sends nothing", a.insert("Member", new Member(1, "x")));
        assertTrue(a.delete("Member", 1L));
        assertEquals(created + 3, r.logs.size());
        // Each log comes with exactly three callbacks, in the order receiving, received, flushed;
        // a baseline of one log gives 4 logs and 12 events.
        assertEquals(3 * r.logs.size(), r.events.size());
        for (int i = 0; i < r.events.size(); i += 3) {
            assertEquals("[receiving, received, flushed]", r.events.subList(i, i + 3).toString());
        }
        BEntity ins = only(r.logs.get(created));
        assertEquals(ActionType.Insert, ins.ActionType);
        // An insert log carries no Key, while the update and delete logs carry key 1.
        assertNull(ins.Key);
        assertEquals("ann", ins.select().get("Name"));
        BEntity upd = only(r.logs.get(created + 1));
        assertEquals(ActionType.Update, upd.ActionType);
        assertEquals(1L, upd.Key);
        assertEquals("bob", upd.select().get("Name"));
        BEntity del = only(r.logs.get(created + 2));
        assertEquals(ActionType.Delete, del.ActionType);
        assertEquals(1L, del.Key);
    }

    @Test
    public void slaveFedMasterLogsHoldsSameRowsAndRefusesWrites() throws Exception {
        Recorder r = new Recorder();
        File mroot = folder.newFolder("master");
        DB master = db(1, mroot, r);
        AutoBox a = master.open();
        assertTrue(a.insert("Member", new Member(1, "ann"), new Member(2, "bob"), new Member(3, "cy")));
        // The slave gets its own folder and no recycler, and is registered by hand so that
        // closeAll still closes it.
        DB slave = new DB(-2, folder.newFolder("slave").getPath());
        dbs.add(slave);
        AutoBox s = slave.open();
        // The static form replays every log from index 0 in one call, including the commit that
        // created the file.
        assertEquals(CommitResult.OK, BoxData.slaveReplicate(s.getDatabase(), r.from(0)));
        assertEquals("bob", name(s, 2));
        int done = r.logs.size();
        Member grown = new Member(2, "bo");
        // new char[3000] is 3000 '\0' chars, each replaced by 'n', so this update makes row 2 much
        // larger than before.
        grown.Note = new String(new char[3000]).replace('\0', 'n');
        assertTrue(a.update("Member", 2L, grown));
        assertTrue(a.delete("Member", 3L));
        master.close();
        // a schema change on reopen is a commit too
        DB master2 = db(1, mroot, r);
        master2.getConfig().ensureIndex(Member.class, "Member", true, "Name");
        master2.open();
        // The instance form replays one log per call, in the order the logs were received.
        for (BoxData d : r.from(done)) {
            assertEquals(CommitResult.OK, d.slaveReplicate(s.getDatabase()));
        }
        assertEquals("ann", name(s, 1));
        assertEquals(3000, s.selectKey(Member.class, "Member", 2L).Note.length());
        assertNull(s.d("Member", 3L));
        // The index declared on the reopened master reaches the slave through the schema commit's
        // log.
        assertTrue(s.getDatabase().getSchemata().toString().contains("Member.Name"));
        try {
            s.insert("Member", new Member(4, "dee"));
            fail("a slave took a local write");
        } catch (NotTransactional expected) {
        }
    }

    @Test
    public void masterReplicateReplaysRowsIncludingDelete() throws Exception {
        Recorder r = new Recorder();
        AutoBox a = db(1, folder.newFolder("master"), r).open();
        AutoBox o = db(3, folder.newFolder("other"), null).open();
        assertTrue(a.insert("Member", new Member(1, "ann"), new Member(2, "bob")));
        assertTrue(a.update("Member", 1L, new Member(1, "al")));
        // Master replay applies the update as well, so row 1 reads "al".
        assertEquals(CommitResult.OK, BoxData.masterReplicate(o.getDatabase(), r.from(0)));
        assertEquals("al", name(o, 1));
        assertEquals("bob", name(o, 2));
        int n = r.logs.size();
        assertTrue(a.delete("Member", 2L));
        // Only the delete's log is replayed; it removes row 2 and leaves row 1.
        assertEquals(CommitResult.OK, r.logs.get(n).masterReplicate(o.getDatabase()));
        assertNull(o.d("Member", 2L));
        assertEquals("al", name(o, 1));
    }

    @Test
    public void mirrorFedEveryLogIsTheSameFile() throws Exception {
        Recorder r = new Recorder();
        AutoBox a = db(1, folder.newFolder("master"), r).open();
        assertTrue(a.insert("Member", new Member(1, "ann"), new Member(2, "bob")));
        Box box = a.cube();
        DirectRef ref;
        try {
            // The DirectRef from this insert is kept, so the row can later be read by reference
            // straight from the mirrored file.
            ref = box.d("Member").insert(new Member(3, "cy"));
            assertEquals(CommitResult.OK, box.commit());
        } finally {
            box.close();
        }
        assertTrue(a.update("Member", 1L, new Member(1, "al")));
        assertTrue(a.delete("Member", 2L));

        File mroot = folder.newFolder("mirror");
        // The mirror takes every log in order, then header values: 42 at offset 0 and 7 at offset
        // -8 through a HeaderInfo log, and 99 as 8 raw bytes at HeaderInfo.Start + 16.
        Mirror m = Mirror.Create(1, mroot.getPath());
        try {
            m.write(r.from(0));
            HeaderInfo h = new HeaderInfo();
            h.writeLong(0, 42);
            h.writeLong(-8, 7);
            m.write(h.asBoxData());
            HeaderInfo raw = new HeaderInfo();
            raw.writeLong(0, 99);
            m.write(HeaderInfo.Start + 16, raw.Buffer, 0, 8);
        } finally {
            m.close();
        }
        // Opening the mirror folder with the same address 1 reads the file the mirror wrote.
        AutoBox c = db(1, mroot, null).open();
        assertEquals("al", name(c, 1));
        assertNull(c.d("Member", 2L));
        IBStreamReader reader = c.getDatabase().createFileReader();
        try {
            assertEquals("cy", reader.read(ref).select().get("Name"));
            HeaderInfo back = reader.readHeaderInfo();
            assertEquals(42, back.readLong(0));
            // Offsets read back relative to the header: the raw write at Start + 16 appears at 16,
            // and the test expects offset -8 back at 56.
            assertEquals(99, back.readLong(16));
            assertEquals(7, back.readLong(56));
        } finally {
            reader.close();
        }
        // the copy is a working database: a new row does not overwrite the mirrored ones
        assertTrue(c.insert("Member", new Member(4, "dee")));
        // The new row 4 leaves the mirrored rows 3 and 1 as they were.
        assertEquals("cy", name(c, 3));
        assertEquals("al", name(c, 1));
    }

    @Test
    public void socketCarriesAddressesToTheRecycler() throws Exception {
        Recorder r = new Recorder();
        // open(5) gives each box a socket whose destination is 5; the source is the database's own
        // address, 1.
        AutoBox a = db(1, folder.getRoot(), r).open(5);
        assertSame(r, a.getDatabase().getBoxRecycler());
        assertEquals(1, a.getDatabase().localAddress());
        LocalBox box = (LocalBox) a.cube();
        try {
            Socket s = box.getSocket();
            assertEquals(1, s.SourceAddress);
            assertEquals(5, s.DestAddress);
            box.d("Member").insert(new Member(1, "ann"));
            assertEquals(CommitResult.OK, box.commit());
            int last = r.logs.size() - 1;
            // the recycler gets the box's socket, and the log carries it too
            for (Socket got : new Socket[]{r.sockets.get(last), r.logs.get(last).getActions().Socket}) {
                // Both the socket passed to onReceived and the one inside the log's actions must
                // carry the box's socket ID and destination.
                assertEquals(s.ID, got.ID);
                assertEquals(5, got.DestAddress);
            }
        } finally {
            box.close();
        }
    }
}
