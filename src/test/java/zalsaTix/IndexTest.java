/*
 * Tests tables and indexes through DB objects opened on one temporary folder. Each DB goes into
 * dbs so closeAll closes it after the test. Because every DB shares the folder, a test can close
 * one and open another to check what persisted: the increment sequence, indexes built over stored
 * rows, and schema changes that are refused. Config calls such as ensureTable and ensureIndex are
 * made before open.
 */
package zalsaTix;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.E.OverLimitedException;
import zalsaTix.LocalServer.E.UpdateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class IndexTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every DB a test makes, so each is closed after the test even when an assertion fails.
     */
    private final List<DB> dbs = new ArrayList<DB>();

    @After
    public void closeAll() {
        for (DB db : dbs) {
            db.close();
        }
    }

    private DB plainMembers() {
        // Every DB uses the same root folder, so a later DB in one test opens what an earlier one
        // stored.
        DB db = new DB(1, folder.getRoot().getPath());
        dbs.add(db);
        db.getConfig().ensureTable(Member.class, "Member", "ID");
        return db;
    }

    /** Member keyed by ID, unique Name(8), non-unique Team(8), update-increment Version. */
    private DB members() {
        DB db = plainMembers();
        db.getConfig().ensureIndex(Member.class, "Member", true, "Name(8)")
                .ensureIndex(Member.class, "Member", false, "Team(8)")
                .ensureUpdateIncrementIndex(Member.class, "Member", "Version");
        return db;
    }

    @Test
    public void tablesFromConfig() {
        // 32 characters are expected to be within MaxTableNameLength; with the "X" appended, 33
        // are expected to be refused.
        String name32 = "T1234567890123456789012345678901";
        // Template row giving the column types: K a Long, S a String, N an Integer.
        Map<String, Object> t = row(0L, "", 0);
        DB db = plainMembers();
        // T is keyed by K and S(4) and has a unique index on N.
        db.getConfig().ensureTable("T", t, "K", "S(4)").ensureIndex("T", t, true, "N").ensureTable(name32, t, "K");
        try {
            db.getConfig().ensureTable(name32 + "X", t, "K");
            fail("a table name over MaxTableNameLength was accepted");
        } catch (RuntimeException expected) {
        }
        AutoBox a = db.open();
        // The keys (1,"ab"), (1,"ac") and (2,"ab") differ in at least one part, and N values 1, 2
        // and 3 are distinct.
        assertTrue(a.insert("T", row(1L, "ab", 1), row(1L, "ac", 2), row(2L, "ab", 3)));
        // Key (1,"ab") already exists.
        assertFalse(a.insert("T", row(1L, "ab", 4)));
        // The key is new, but N 1 is already held in the unique index.
        assertFalse(a.insert("T", row(3L, "ab", 1)));
        assertEquals(2, a.d("T", 1L, "ac").get("N"));
        // a value of exactly the column length keeps all its characters
        assertTrue(a.insert("T", row(5L, "ABCD", 5), row(5L, "ABCE", 6)));
        assertEquals(6, a.d("T", 5L, "ABCE").get("N"));
        try {
            // A key value longer than its column raises OverLimitedException instead of returning
            // false.
            a.insert("T", row(5L, "ABCDE", 7));
            fail("a key longer than its column was stored");
        } catch (OverLimitedException expected) {
        }
        assertTrue(a.insert(name32, row(1L, "z", 1)));
        // The row keeps fields outside the key, so S comes back although that table's only column
        // is K.
        assertEquals("z", a.d(name32, 1L).get("S"));
    }

    private static Map<String, Object> row(long k, String s, int n) {
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("K", k);
        r.put("S", s);
        r.put("N", n);
        return r;
    }

    @Test
    public void uniqueIndexRefusesValueUntilItIsGivenUp() {
        AutoBox a = members().open();
        assertTrue(a.insert("Member", new Member(1, "ann")));
        // "ann" is already held by member 1.
        assertFalse(a.insert("Member", new Member(2, "ann")));
        // an update gives the old value up and takes the new one, a delete gives it up
        assertTrue(a.update("Member", 1L, new Member(1, "bob")));
        assertTrue(a.insert("Member", new Member(2, "ann")));
        assertFalse(a.update("Member", 2L, new Member(2, "bob")));
        assertTrue(a.delete("Member", 1L));
        assertTrue(a.insert("Member", new Member(3, "bob")));
        // two open boxes take one value: the later commit is checked against the first one's tree
        Box b1 = a.cube();
        Box b2 = a.cube();
        try {
            b1.d("Member").insert(new Member(4, "cy"));
            b2.d("Member").insert(new Member(5, "cy"));
            assertEquals(CommitResult.OK, b1.commit());
            CommitResult r = b2.commit();
            assertEquals(CommitResult.IndexConstraint, r);
            assertTrue(r.getErrorMsg(b2), r.getErrorMsg(b2).contains("Member.Name"));
        } finally {
            b1.close();
            b2.close();
        }
        assertNull(a.d("Member", 5L));
    }

    /** Depends on queries (select by the Team index). */
    @Test
    public void indexFollowsUpdateThatMovesRecord() {
        AutoBox a = members().open();
        Member m = new Member(1, "ann");
        m.Team = "red";
        assertTrue(a.insert("Member", m));
        // The row's position before the update, compared below to show the row moved.
        long before = a.d("Member", 1L).Entity.AppID;
        m.Team = "blue";
        // Builds 3000 'n' characters from a zero-filled char array, making the row larger.
        m.Note = new String(new char[3000]).replace('\0', 'n');
        assertTrue(a.update("Member", 1L, m));
        assertNotEquals("the record did not move", before, a.d("Member", 1L).Entity.AppID);
        assertEquals(3000, a.selectKey(Member.class, "Member", 1L).Note.length());
        // the non-unique Team index keys its entries with the record position
        Iterator<Member> blue = a.select(Member.class, "from Member where Team == ?", "blue").iterator();
        assertEquals(3000, blue.next().Note.length());
        assertFalse(blue.hasNext());
        // No entry is left under "red", so the old Team entry went away when the row changed.
        assertFalse(a.select(Member.class, "from Member where Team == ?", "red").iterator().hasNext());
    }

    @Test
    public void updateIncrementColumnGrowsOnEveryWrite() {
        AutoBox a = members().open();
        assertTrue(a.insert("Member", new Member(1, "ann")));
        long v1 = version(a);
        assertTrue(a.update("Member", 1L, new Member(1, "ann")));
        long v2 = version(a);
        assertTrue(a.insert("Member", new Member(2, "bob")));
        assertTrue(a.update("Member", 1L, new Member(1, "ann")));
        long v3 = version(a);
        // The insert of bob also takes a value, so v3 exceeds v2 by at least 2, for example 1, 2,
        // then 3 for bob and 4 for the second update.
        assertTrue(v1 + " " + v2 + " " + v3, v1 > 0 && v2 > v1 && v3 > v2 + 1);
        // Closes the first DB so that members() can open the same folder again.
        dbs.get(0).close();
        // the sequence survives a reopen
        a = members().open();
        assertTrue(a.update("Member", 1L, new Member(1, "ann")));
        assertTrue(version(a) > v3);
    }

    private static long version(AutoBox a) {
        return a.selectKey(Member.class, "Member", 1L).Version;
    }

    @Test
    public void reopenBuildsAddedTableAndIndexOverStoredRowsAndListsThem() {
        // more rows than one index page holds, so the build splits pages
        Member[] rows = new Member[700];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Member(i, "n" + i);
        }
        // Only the key index exists here; the cast passes the array as the varargs itself.
        assertTrue(plainMembers().open().insert("Member", (Object[]) rows));
        dbs.get(0).close();
        // Reopening with members() adds the Name, Team and Version indexes over the 700 stored
        // rows, plus the new table T.
        DB db = members();
        db.getConfig().ensureTable("T", row(0L, "", 0), "K", "S(4)");
        AutoBox b = db.open();
        // "n0" and "n699" are the first and last stored names; refusing both shows the Name index
        // was built over every row.
        assertFalse(b.insert("Member", new Member(1000, "n0")));
        assertFalse(b.insert("Member", new Member(1000, "n699")));
        assertTrue(b.insert("Member", new Member(1000, "cy")));
        assertTrue(b.insert("T", row(1L, "r", 1)));
        // getSchemata: table -> indexes -> columns
        HashMap<String, Object> s = b.getDatabase().getSchemata();
        assertEquals("T", ((Map<?, ?>) s.get("T")).get("TableName"));
        // T's key index carries the table name alone, and its columns are K then S.
        Map<?, ?> key = index(s, "T", "T");
        assertEquals(true, key.get("IsKey"));
        List<?> cols = (List<?>) key.get("Columns");
        assertEquals(2, cols.size());
        Map<?, ?> str = (Map<?, ?>) cols.get(1);
        assertEquals("S", str.get("Name"));
        assertEquals("String", str.get("Type"));
        assertEquals(4, str.get("Length"));
        assertEquals(false, index(s, "Member", "Member.Team").get("IsUnique"));
        assertEquals(true, index(s, "Member", "Member.Name").get("IsUnique"));
        // Member's key, Name, Team and Version indexes.
        assertEquals(4, ((List<?>) ((Map<?, ?>) s.get("Member")).get("Indexes")).size());
    }

    @Test
    public void unapplicableSchemaChangeRaisesAndKeepsDatabaseUsable() {
        // Two rows share the name "ann" before any Name index exists.
        assertTrue(plainMembers().open().insert("Member", new Member(1, "ann"), new Member(2, "ann")));
        dbs.get(0).close();
        DB dup = plainMembers();
        dup.getConfig().ensureIndex(Member.class, "Member", true, "Name");
        try {
            dup.open();
            fail("a unique index over duplicate values was built");
        } catch (UpdateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Member.Name"));
        }
        // After the failed open, the same DB opens again, still reads the rows, and lists no
        // Member.Name index.
        assertEquals("ann", dup.open().selectKey(Member.class, "Member", 2L).Name);
        assertNull(index(dup.open().getDatabase().getSchemata(), "Member", "Member.Name"));
        dup.close();

        DB rekeyed = new DB(1, folder.getRoot().getPath());
        dbs.add(rekeyed);
        // The primary key columns differ from the stored ones: Name instead of ID.
        rekeyed.getConfig().ensureTable(Member.class, "Member", "Name");
        try {
            rekeyed.open();
            fail("the primary key changed silently");
        } catch (UpdateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("key"));
        }
        // After the refused change, the table still opens and is found by its ID key.
        assertEquals("ann", rekeyed.open().selectKey(Member.class, "Member", 1L).Name);
    }

    /**
     * Returns null when the table has no index of that name, and checks that a found index reports
     * the table it was looked up in.
     */
    private static Map<?, ?> index(HashMap<String, Object> s, String table, String name) {
        for (Object o : (List<?>) ((Map<?, ?>) s.get(table)).get("Indexes")) {
            Map<?, ?> i = (Map<?, ?>) o;
            if (name.equals(i.get("IndexName"))) {
                assertEquals(table, i.get("TableName"));
                return i;
            }
        }
        return null;
    }
}
