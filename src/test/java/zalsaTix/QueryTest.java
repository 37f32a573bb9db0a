/*
 * Runs the query language of AutoBox and Box against table T, which holds 200 Bean rows keyed by
 * ID with an index on Name and is rebuilt in a temporary folder before each test. The rows go in
 * out of key order, so any ordered result must come from an index or a sort. The tests cover typed
 * and Local results, filters no index serves, ordering with limits, query prefixes, index choice
 * and expression text, query statistics, iterator invalidation and parse errors.
 */
package zalsaTix;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import zalsaTix.LocalServer.AutoBox;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.LocalBox;
import zalsaTix.bytecodes.exceptions.VersionConflict;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class QueryTest {

    public static class Bean {
        public long ID;
        public String Name;
        public int Age;
    }

    private static final int N = 200;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DB db;
    private AutoBox a;

    @Before
    public void setUp() {
        db = new DB(1, folder.getRoot().getPath());
        db.getConfig().ensureTable(Bean.class, "T", "ID");
        db.getConfig().ensureIndex(Bean.class, "T", "Name");
        a = db.open();
        Bean[] rows = new Bean[N];
        for (int i = 0; i < N; i++) {
            // inserted out of key order
            int k = (i * 7) % N;
            rows[i] = new Bean();
            rows[i].ID = k;
            // Zero padding makes Name order match ID order ("n050" < "n123"), and Age = k % 50
            // gives each age 0..49 to exactly four rows: k, k+50, k+100 and k+150.
            rows[i].Name = String.format("n%03d", k);
            rows[i].Age = k % 50;
        }
        // The cast hands the array over as the varargs list, one argument per row, not as a single
        // object.
        assertTrue(a.insert("T", (Object[]) rows));
    }

    @After
    public void tearDown() {
        // StringComparison is static and shared, so without this reset the case-insensitive
        // setting from prefixesAreStripped would reach later tests.
        GlobalDatabaseConfig.StringComparison = null;
        db.close();
    }

    private static List<Long> ids(Iterable<Bean> rows) {
        List<Long> r = new ArrayList<Long>();
        for (Bean b : rows) {
            r.add(b.ID);
        }
        return r;
    }

    /**
     * A negative step counts down: range(189, 184, -1) gives 189, 188, 187, 186, 185.
     */
    private static List<Long> range(long from, long to, long step) {
        List<Long> r = new ArrayList<Long>();
        for (long i = from; step > 0 ? i < to : i > to; i += step) {
            r.add(i);
        }
        return r;
    }

    @Test
    public void selectsTypedRowsOfASecondaryIndexRangeInOrder() {
        List<Long> got = ids(a.select(Bean.class, "from T where Name >= ? & Name < ?", "n050", "n060"));
        assertEquals(range(50, 60, 1), got);
        // Row 123 has Age 123 % 50 = 23.
        Bean b = a.select(Bean.class, "from T where Name == ?", "n123").iterator().next();
        assertEquals(123L, b.ID);
        assertEquals(23, b.Age);
    }

    @Test
    public void selectsReadOnlyLocals() {
        Iterator<Local> it = a.select("from T where ID == ?", 42).iterator();
        Local l = it.next();
        assertEquals("n042", l.get("Name"));
        assertTrue(!it.hasNext());
        try {
            l.put("Name", "x");
            fail("a selected Local is read-only");
        } catch (RuntimeException expected) {
            // read-only
        }
    }

    /**
     * Ages 0..9 hold four rows each, 40 in all. Age 7 is rows 7, 57, 107 and 157, returned in key
     * order. Age 3 gives four rows, and the bracket adds row 199 (Age 49), making 5.
     */
    @Test
    public void filtersOnColumnsWithoutIndexAndOr() {
        // Age has no index; the | makes no index serve
        assertEquals(4 * 10, a.selectCount("from T where Age < ?", 10));
        assertEquals(Arrays.asList(7L, 57L, 107L, 157L),
                ids(a.select(Bean.class, "from T where ID > ? & Age == ?", 0L, 7)));
        assertEquals(4 + 1, a.selectCount("from T where Age == ? | (Name == ? & ID != ?)", 3, "n199", 0));
    }

    /**
     * Age >= 40 sorted by Age descending, then ID, gives 49, 99, 149, 199 (Age 49), then 48, 98,
     * and so on; limit 2, 3 skips two rows and keeps 149, 199, 48. Walking ID downward from 199,
     * limit 10, 5 skips 199..190 and returns 189..185.
     */
    @Test
    public void ordersDescendingThenLimits() {
        // sorted in memory: Age desc, then ID
        assertEquals(Arrays.asList(149L, 199L, 48L),
                ids(a.select(Bean.class, "from T where Age >= ? order by Age desc, ID limit 2, 3", 40)));
        // the primary key walked backwards
        assertEquals(range(189, 184, -1), ids(a.select(Bean.class, "from T order by ID desc limit ?, ?", 10, 5)));
    }

    @Test
    public void prefixesAreStripped() {
        // From here until tearDown, "N005" compares equal to "n005" in every database.
        GlobalDatabaseConfig.StringComparison = String.CASE_INSENSITIVE_ORDER;
        Box box = a.cube();
        try {
            assertEquals(Arrays.asList(5L), ids(box.select(Bean.class, "from T where Name == ?", "N005")));
            assertEquals(Arrays.asList(5L), ids(box.select(Bean.class, "*from T where Name == ?", "N005")));
            // The test expects the "!" form to lose the case-insensitive match that the two forms
            // above make.
            assertEquals(new ArrayList<Long>(), ids(box.select(Bean.class, "!from T where Name == ?", "N005")));
            // The strict bounds "n004" and "n008" leave rows 5, 6 and 7.
            assertEquals(range(5, 8, 1), ids(box.select(Bean.class, "*!from T where Name > ? & Name < ?", "n004", "n008")));
        } finally {
            box.close();
        }
    }

    @Test
    public void tellsIndexNameAndExpression() {
        LocalBox box = (LocalBox) a.cube();
        try {
            // With & the Name equality lets the T.Name index serve; with | no index serves, and
            // only the table name comes back.
            assertEquals("T.Name", box.getIndexName("from T where Age > ? & Name == ?"));
            assertEquals("T", box.getIndexName("from T where Age > ? | Name == ?"));
            // The expected text shows spacing normalised, keywords lower-cased, and the & grouping
            // made explicit with brackets.
            assertEquals("from T where ((Age > ? | Name == ?) & ID <= ?) order by Name desc limit 0, 10",
                    box.getExpression("from  T where (Age>?|Name==?)&ID<=? ORDER BY Name DESC LIMIT 0,10"));
        } finally {
            box.close();
        }
    }

    @Test
    public void schemataListsQueriesWithCounts() {
        String full = "from T where Name < ? order by Name";
        String notFull = "from T where Name < ? & Age > ?";
        a.select(Bean.class, full, "n010");
        a.select(Bean.class, full, "n020");
        a.selectCount(notFull, "n010", 3);
        // Each distinct query text is kept once, as {text, index name, run count}, so two runs
        // with different arguments count as "2".
        List<?> fullList = (List<?>) a.getDatabase().getSchemata().get("__FullIndexQL");
        List<?> notFullList = (List<?>) a.getDatabase().getSchemata().get("__NotFullIndexQL");
        assertEquals(1, fullList.size());
        assertEquals(Arrays.asList(full, "T.Name", "2"), Arrays.asList((String[]) fullList.get(0)));
        assertEquals(1, notFullList.size());
        assertEquals(Arrays.asList(notFull, "T.Name", "1"), Arrays.asList((String[]) notFullList.get(0)));
    }

    @Test
    public void writeAfterIteratorMakesItRaise() {
        Box box = a.cube();
        try {
            Iterator<Bean> it = box.select(Bean.class, "from T where ID < ?", 5L).iterator();
            Bean b = new Bean();
            b.ID = 1000;
            b.Name = "new";
            box.d("T").insert(b);
            // The AssertionError from fail is not a VersionConflict, so the test fails if
            // advancing the iterator does not raise.
            it.hasNext();
            fail("VersionConflict expected");
        } catch (VersionConflict expected) {
            // the box changed after the iterator was made
        } finally {
            box.close();
        }
    }

    @Test
    public void malformedQueriesRaise() {
        String[][] cases = {
            {"from T where Name = ?", "bad token"},
            {"from T where Name like ?", "bad operator"},
            {"from X where Name == ?", "unknown table"},
            {"from T where Name == ?", "missing argument"},
            {"from T where Nope == ?", "unknown column"},
            {"from T order ID", "expected 'by'"},
            {"from T where (Name == ?", "expected ')'"},
            {"from T limit 1", "unexpected end"},
        };
        for (String[] c : cases) {
            try {
                // Only the missing-argument case passes no arguments; the others get one, so their
                // error must come from the query text.
                a.select(Bean.class, c[0], c[1].equals("missing argument") ? new Object[0] : new Object[]{"n"});
                // AssertionError is not a RuntimeException, so a query that parses escapes the
                // catch and fails the test.
                fail("no error for " + c[0]);
            } catch (RuntimeException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
