/*
 * Tests how the database stores data: as a file, in memory, as a cache, and from two file copies.
 * The tests cover writes and reads by single and two-part keys, ids, transactions and conflicts,
 * page splits and a log left in the swap buffer. They also cover two helpers, the growing byte
 * stream and the turn sequencer. declare registers each DB in opened and declares Member (key ID)
 * and Pair (key A, B) before open, and closeAll closes them all after each test. fileDb puts a
 * database at address 1 in a named subfolder, whose file is db1.ibx.
 */
package zalsaTix;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitEvent;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.E.CommitException;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.ByteBufferStream;
import zalsaTix.bytecodes.Task;
import zalsaTix.bytecodes.TurnSequencer;
import zalsaTix.bytecodes.exceptions.AlreadyCommitted;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class StorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<DB> opened = new ArrayList<DB>();

    /**
     * Row with a two-part key, A then B; Note is the only column outside the key.
     */
    public static class Pair {
        public int A;
        public String B;
        public String Note;

        public Pair() {
        }

        public Pair(int a, String b, String note) {
            A = a;
            B = b;
            Note = note;
        }
    }

    @After
    public void closeAll() {
        for (DB db : opened) {
            db.close();
        }
    }

    private DB declare(DB db) {
        opened.add(db);
        db.getConfig().ensureTable(Member.class, "Member", "ID");
        db.getConfig().ensureTable(Pair.class, "Pair", "A", "B");
        return db;
    }

    private DB fileDb(String dir) {
        return declare(new DB(1, new File(folder.getRoot(), dir).getPath()));
    }

    @Test
    public void fileDatabaseKeepsRowsAcrossReopen() throws Exception {
        folder.newFolder("a");
        DB db = fileDb("a");
        // A DB stays closed until open is called, and close marks it closed again.
        assertTrue(db.isClosed());
        db.open().insert("Member", new Member(1, "one"), new Member(2, "two"));
        assertFalse(db.isClosed());
        db.close();
        assertTrue(db.isClosed());
        assertTrue(new File(folder.getRoot(), "a/db1.ibx").exists());
        // A fresh DB on the same folder reads the rows the first instance wrote.
        AutoBox auto = fileDb("a").open();
        assertEquals("two", auto.selectKey(Member.class, "Member", 2L).Name);
    }

    @Test
    public void writesAndReads() {
        // An empty byte array gives an in-memory database with no file.
        AutoBox auto = declare(new DB(new byte[0])).open();
        assertTrue(auto.insert("Member", new Member(1, "a"), new Member(2, "b"), new Member(3, "c")));
        // Key 1 already exists, so the insert fails and the whole call returns false.
        assertFalse(auto.insert("Member", new Member(1, "again")));
        // The int key 1 finds the long key 1, and the new Name is longer, so the stored row grows.
        assertTrue(auto.update("Member", 1, new Member(1, "a, now longer than it was")));
        // With no key argument, the key is taken from the row's own ID.
        assertTrue(auto.update("Member", new Member(2, "b2")));
        assertFalse(auto.update("Member", 9, new Member(9, "none")));
        // replace overwrites row 3 and adds row 4, which did not exist, and both succeed.
        assertTrue(auto.replace("Member", new Member(3, "c2"), new Member(4, "d")));
        // Each Object[] is one key, so two rows are deleted in one call.
        assertTrue(auto.delete("Member", new Object[]{2L}, new Object[]{3L}));
        assertFalse(auto.delete("Member", 2L));
        assertEquals("a, now longer than it was", auto.selectKey(Member.class, "Member", 1L).Name);
        assertNull(auto.d("Member", 2L));
        assertEquals("d", auto.d("Member", 4L).get("Name"));

        assertTrue(auto.insert("Pair", new Pair(1, "x", "n1"), new Pair(1, "y", "n2")));
        // A two-part key is passed as an Object[] in key order, A then B.
        assertTrue(auto.update("Pair", new Object[]{1, "y"}, new Pair(1, "y", "n3")));
        assertEquals("n3", auto.selectKey(Pair.class, "Pair", 1, "y").Note);
        assertTrue(auto.delete("Pair", 1, "x"));
        assertNull(auto.d("Pair", 1, "x"));

        Local row = auto.d("Member", 1L);
        assertEquals("Member", row.Entity.TableName);
        // A Local from d() knows its table and key but refuses put.
        assertEquals(1L, row.Entity.Key);
        try {
            row.put("Name", "x");
            fail("a selected Local is read-only");
        } catch (RuntimeException expected) {
        }
        Box box = auto.cube();
        try {
            // Inside a Box, select(true) gives a Local that takes put; the box then closes without
            // a commit, so nothing is saved.
            box.d("Member", 1L).select(true).put("Name", "writable");
        } finally {
            box.close();
        }
    }

    @Test
    public void idsNeverRepeatAfterReopen() throws Exception {
        folder.newFolder("ids");
        DB db = fileDb("ids");
        AutoBox auto = db.open();
        // Each first argument keeps its own counter, and the second argument is its step: the
        // default counter gives 1, 2; counter 5 gives 10, later 20; counter 6 gives 1 in a box.
        // All counters survive reopen, and the id taken in the uncommitted box stays used, so
        // counter 6 next gives 2.
        assertEquals(1, auto.newId());
        assertEquals(2, auto.newId());
        assertEquals(10, auto.newId(5, 10));
        Box box = auto.cube();
        assertEquals(1, box.newId(6, 1));
        box.close();
        db.close();
        auto = fileDb("ids").open();
        assertEquals(3, auto.newId());
        assertEquals(20, auto.newId(5, 10));
        assertEquals(2, auto.newId(6));
    }

    @Test
    public void transactions() {
        AutoBox auto = declare(new DB(new byte[0])).open();
        auto.insert("Member", new Member(1, "a"));

        Box discarded = auto.cube();
        discarded.d("Member").insert(new Member(2, "b"));
        assertEquals("b", discarded.d("Member", 2L).select(Member.class).Name);
        // Closing without a commit drops the insert, which the box itself could still see.
        discarded.close();
        assertNull(auto.d("Member", 2L));

        Box box = auto.cube();
        final Box inner = box;
        final boolean[] ran = {false};
        box.d("Member").insert(new Member(3, "c"));
        // onCommit runs during commit, and the test expects a commit called again from inside it
        // to return OK, while the later call below raises AlreadyCommitted.
        assertEquals(CommitResult.OK, box.commit(new CommitEvent() {
            @Override
            public void onCommit() {
                ran[0] = true;
                assertEquals(CommitResult.OK, inner.commit());
            }
        }));
        assertTrue(ran[0]);
        try {
            box.commit();
            fail("second commit");
        } catch (AlreadyCommitted expected) {
        }
        box.close();
        assertNotNull(auto.d("Member", 3L));

        Box first = auto.cube();
        Box second = auto.cube();
        // Both boxes count as open until they are closed.
        assertEquals(2, auto.getDatabase().getStatus().BoxCount);
        assertNull(auto.getDatabase().getStatus().Shutdown);
        first.d("Member", 1L).update(new Member(1, "first"));
        second.d("Member", 1L).update(new Member(1, "second"));
        assertEquals(CommitResult.OK, first.commit());
        // Both boxes changed row 1; the first commit wins, and the second returns Conflict, whose
        // error text names the table.
        CommitResult conflict = second.commit();
        assertEquals(CommitResult.Conflict, conflict);
        assertTrue(conflict.getErrorMsg(second).contains("Member"));
        try {
            // For Conflict, Assert throws CommitException whose message is the label, a space and
            // the result name.
            conflict.Assert("save");
            fail("Assert on Conflict");
        } catch (CommitException e) {
            assertEquals("save Conflict", e.getMessage());
        }
        first.close();
        second.close();
        assertEquals("first", auto.d("Member", 1L).get("Name"));

        Box dup = auto.cube();
        dup.d("Member").insert(new Member(1, "dup"));
        CommitResult r = dup.commit();
        assertEquals(CommitResult.Duplicate, r);
        // For Duplicate, Assert returns false instead of throwing.
        assertFalse(r.Assert(null));
        dup.close();
    }

    @Test
    public void memoryCacheAndReadonlyDatabases() throws Exception {
        DB mem = declare(new DB(new byte[0]));
        mem.open().insert("Member", new Member(1, "m"));
        // GetBuffer returns the in-memory file's bytes, which open again as a new database from an
        // array or from a stream.
        byte[] buffer = mem.GetBuffer();
        assertEquals("m", declare(new DB(buffer)).open().d("Member", 1L).get("Name"));
        assertEquals("m", declare(new DB(new ByteArrayInputStream(buffer))).open().d("Member", 1L).get("Name"));

        // its stream raises on any read, so this also checks that nothing is read
        AutoBox cache = declare(new DB(DB.CacheDBArg)).open();
        for (int i = 0; i < 300; i++) {
            cache.insert("Member", new Member(i, "c" + i));
        }
        cache.update("Member", 5L, new Member(5, "five"));
        assertEquals("five", cache.d("Member", 5L).get("Name"));
        assertEquals("c299", cache.d("Member", 299L).get("Name"));

        folder.newFolder("ro");
        DB db = fileDb("ro");
        db.open().insert("Member", new Member(1, "r"));
        db.close();
        File copy1 = folder.newFile("copy1.ibx");
        File copy2 = folder.newFile("copy2.ibx");
        Files.copy(new File(folder.getRoot(), "ro/db1.ibx").toPath(), copy1.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(copy1.toPath(), copy2.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Two copies of the same closed file open together, and the row reads back.
        assertEquals("r", declare(new DB(copy1, copy2)).open().d("Member", 1L).get("Name"));
    }

    @Test
    public void manyRowsSplitPagesAndStayInKeyOrder() throws Exception {
        folder.newFolder("many");
        DB db = fileDb("many");
        db.minConfig();
        AutoBox auto = db.open();
        Box box = auto.cube();
        for (int i = 1300; i > 0; i--) {
            // 1301 is prime and never divides 3i for 1 <= i <= 1300, so the keys are 1300 distinct
            // values in 1..1300 in scrambled order: i = 1300 gives 3900 % 1301 = 1298, and i = 1
            // gives 3.
            box.d("Member").insert(new Member(i * 3 % 1301, "n" + i));
        }
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        db.close();
        auto = fileDb("many").open();
        long last = -1;
        int count = 0;
        // After reopen the scan must return strictly rising IDs, each found again by key with the
        // same Name, 1300 in all.
        for (Member m : auto.select(Member.class, "from Member")) {
            assertTrue(m.ID > last);
            assertEquals(m.Name, auto.selectKey(Member.class, "Member", m.ID).Name);
            last = m.ID;
            count++;
        }
        assertEquals(1300, count);
    }

    @Test
    public void logLeftInSwapBufferIsAppliedOnOpen() throws Exception {
        folder.newFolder("s");
        fileDb("s").open();
        // remove(0) takes the only entry off opened, so closeAll does not close this DB a second
        // time.
        opened.remove(0).close();
        File dbFile = new File(folder.getRoot(), "s/db1.ibx");
        // The file's bytes before the insert, written back later to undo it on disk.
        byte[] before = Files.readAllBytes(dbFile.toPath());

        final List<BoxData> logs = new ArrayList<BoxData>();
        DB db = fileDb("s");
        db.setBoxRecycler(new IBoxRecycler() {
            @Override
            public void onReceived(Socket socket, BoxData data) {
                logs.add(data);
            }
        });
        db.open().insert("Member", new Member(1, "swapped"));
        opened.remove(0).close();

        // the file as it was before the commit, with the commit's log left in the swap buffer
        Files.write(dbFile.toPath(), before);
        // The last log is the insert's commit; it is framed with an int length prefix, so the
        // buffer needs log.length + 4 bytes.
        byte[] log = logs.get(logs.size() - 1).toBytes();
        ByteBufferStream w = new ByteBufferStream(log.length + 4);
        w.writeInt(log.length);
        w.writeBytes(log);
        // The swap-buffer file name comes from the database file name through
        // QBuffer.GetBufferName.
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "s/" + QBuffer.GetBufferName("db1.ibx")));
        out.write(w.getArray(), 0, w.getPosition());
        out.close();
        // Opening applies the leftover log, so the row exists although the database file predates
        // the insert.
        assertEquals("swapped", fileDb("s").open().d("Member", 1L).get("Name"));
    }

    @Test
    public void growingStreamKeepsBytesPastAPatchedField() {
        ByteBufferStream s = new ByteBufferStream(32);
        s.writeLong(1);
        s.writeLong(2);
        s.writeLong(3);
        s.seek(0);
        // Three longs fill bytes 0..23 of a 32-byte stream; this patch moves the position back to
        // 8, and the write at 40 then forces growth past 32. The longs at 8 and 16 must survive
        // that growth.
        s.writeLong(9);
        s.seek(40);
        s.writeLong(4);
        s.seek(8);
        assertEquals(2, s.readLong());
        assertEquals(3, s.readLong());
    }

    @Test(timeout = 60000)
    public void sequencerGoesOnAfterAFailedTaskAndGivesEachWrapItsOwnTurn() throws Exception {
        final TurnSequencer seq = new TurnSequencer();
        try {
            seq.ordered(new Task<CommitResult>() {
                @Override
                public CommitResult call() {
                    // The wrapped task's exception must reach whoever calls the wrapper.
                    throw new IllegalStateException("write failed");
                }
            }).call();
            fail("the task's failure was lost");
        } catch (IllegalStateException expected) {
        }
        final Task<CommitResult> ok = new Task<CommitResult>() {
            @Override
            public CommitResult call() {
                return CommitResult.OK;
            }
        };
        // The sequencer still gives a turn after the failed task.
        assertEquals(CommitResult.OK, seq.ordered(ok).call());
        // threads that wrap at once still get a turn each
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < 20000; i++) {
                        // Four threads call through fresh wrappers 20000 times each, all at once.
                        seq.ordered(ok).call();
                    }
                }
            };
            threads[t].start();
        }
        for (Thread t : threads) {
            // Each thread gets 20 seconds and the whole test 60; a thread still alive means a
            // wrapped call never got its turn.
            t.join(20000);
            assertFalse("a wrapped task never got its turn", t.isAlive());
        }
    }
}
