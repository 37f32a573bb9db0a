/*
 * Checks value conversion through DB.from and DB.to: scalars, arrays, byte arrays, objects, maps
 * and Local, including widening and narrowing between int and long fields. Further tests cover
 * read-only and cloned Locals, DB.toString, MemoryStream equality, and housekeeping helpers for
 * root paths, file deletion, locking and message formatting. Item, built by item(), is the shared
 * fixture, and WideItem differs from it only by a long Count.
 */
package zalsaTix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.MemoryStream;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.*;

public class ValuesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Item {
        public long ID;
        public String Name;
        public int Count;
        public Date When;
    }

    public static class WideItem {
        public long ID;
        public String Name;
        public long Count;
    }

    private static Item item() {
        Item it = new Item();
        it.ID = 7;
        it.Name = "seven";
        it.Count = 3;
        it.When = new Date(1000);
        return it;
    }

    @Test
    public void valuesRoundTripThroughDB() {
        // BigDecimal equality includes scale, so "12.340" must come back with three decimals, not
        // as 12.34.
        Object[] values = {"text", 5, 6L, 2.5, new Date(12345), UUID.randomUUID(), new BigDecimal("12.340")};
        for (Object v : values) {
            assertEquals(v, DB.to(v.getClass(), DB.from(v)));
        }
        Object[] arr = {1, "a", null};
        // The null element survives the round trip.
        assertArrayEquals(arr, DB.to(Object[].class, DB.from(arr)));
        // ArrayConvert turns an Object[] into bytes and those bytes back into the Object[].
        byte[] encoded = ByteTool.ArrayConvert(arr);
        assertArrayEquals(encoded, DB.to(byte[].class, DB.from(encoded)));
        assertArrayEquals(arr, ByteTool.ArrayConvert(encoded));
        assertNull(DB.from(null));

        Item back = DB.to(Item.class, DB.from(item()));
        assertEquals("seven", back.Name);
        assertEquals(new Date(1000), back.When);

        // An object decodes into a Local map keyed by field name.
        Local local = DB.to(Local.class, DB.from(item()));
        assertEquals(7L, local.get("ID"));
        Map<String, Object> map = BoxSystem.TypeConvert.map("ID", 9L, "Name", "nine");
        assertEquals("nine", DB.to(Item.class, DB.from(map)).Name);
        assertEquals(map, DB.to(HashMap.class, DB.from(map)));
    }

    @Test
    public void everyTypeRoundTripsAndNumbersConvertOnRead() {
        LinkedHashMap<String, Object> all = BoxSystem.TypeConvert.linkedmap("null", null, "bool", true,
                "byte", (byte) 1, "char", 'c', "short", (short) 2, "int", 3, "long", 4L, "float", 1.5f,
                "double", 2.5, "string", "s", "date", new Date(5), "uuid", new UUID(1, 2),
                "bigint", BigInteger.TEN, "bigdec", new BigDecimal("1.5"), "bytes", new byte[]{1, 2},
                "array", new Object[]{1L, "x"}, "map", BoxSystem.TypeConvert.map("k", 1));
        // Decoded into a plain HashMap; the equal size shows that the null entry is kept.
        HashMap<?, ?> back = DB.to(HashMap.class, DB.from(all));
        assertEquals(all.size(), back.size());
        for (Map.Entry<String, Object> e : all.entrySet()) {
            Object v = back.get(e.getKey());
            // Wrapping each value in a one-element array lets deepEquals compare byte[] and
            // Object[] values by content, not by reference.
            assertTrue(e.getKey(), Arrays.deepEquals(new Object[]{e.getValue()}, new Object[]{v}));
        }
        // an int field is read into a long field, a long into an int
        WideItem wide = DB.to(WideItem.class, DB.from(item()));
        assertEquals(3L, wide.Count);
        wide.Count = 40;
        assertEquals(40, DB.to(Item.class, DB.from(wide)).Count);
    }

    @Test
    public void localAndFormatting() {
        Local l = DB.to(Local.class, DB.from(item()));
        Item it = l.select(Item.class);
        assertEquals(7L, it.ID);
        assertEquals(3, it.Count);
        // After Readonly, the Local refuses put.
        l.Readonly();
        try {
            l.put("Name", "x");
            fail("read-only Local took a put");
        } catch (RuntimeException expected) {
        }
        // clone gives a separate map, so changing it leaves l unchanged.
        HashMap<String, Object> copy = l.clone();
        copy.put("Name", "x");
        assertEquals("seven", l.get("Name"));

        assertEquals(BoxSystem.TypeConvert.map(item()), BoxSystem.TypeConvert.map(DB.to(Item.class, DB.from(item()))));
        // toString prints objects by field, arrays in brackets, and null as {NULL}.
        assertTrue(DB.toString(item()).contains("Name=seven"));
        assertEquals("[1, a]", DB.toString(new Object[]{1, "a"}));
        assertEquals("{NULL}", DB.toString(null));

        // Offset 1 and length 2 select bytes 1 and 2; equality and hash go by content, so the set
        // keeps only one.
        MemoryStream ms = new MemoryStream(new byte[]{9, 1, 2, 9}, 1, 2);
        assertArrayEquals(new byte[]{1, 2}, ms.toArray());
        assertEquals(ms, new MemoryStream(new byte[]{1, 2}));
        assertEquals(1, new HashSet<MemoryStream>(Arrays.asList(ms, new MemoryStream(new byte[]{1, 2}))).size());
        assertEquals("[1, 2]", ms.toString());
    }

    @Test
    public void housekeeping() throws Exception {
        String root = GlobalDatabaseConfig.FixRoot(folder.getRoot().getPath());
        // FixRoot ends the root path with a slash.
        assertTrue(root.endsWith("/"));
        BoxFileStreamConfig cfg = new BoxFileStreamConfig();
        cfg.LocalRootPath = root;
        assertTrue(cfg.IsSupported(null));

        DB db = new DB(3, root);
        db.minConfig();
        db.getConfig().ensureTable(Item.class, "Item", "ID");
        db.open().insert("Item", item());
        db.close();
        // The file name is db, then the address, then .ibx: here db3.ibx.
        File file = new File(root + "db3.ibx");
        assertTrue(file.exists());
        // DeleteDBFiles, given the root and the address, removes the file.
        assertTrue(BoxSystem.DBDebug.DeleteDBFiles(root, 3));
        assertFalse(file.exists());

        final int[] ran = {0};
        // Lock runs the Runnable exactly once; the second argument is null here.
        BoxSystem.Lock(new Runnable() {
            @Override
            public void run() {
                ran[0]++;
            }
        }, null);
        assertEquals(1, ran[0]);
        BoxSystem.DBDebug.StartWatch();
        assertTrue(BoxSystem.DBDebug.StopWatch() >= 0);
        // A placeholder with no argument, here {2}, stays in the text.
        assertEquals("a-b-{2}", BoxSystem.performance.MessageFormat("{0}-{1}-{2}", "a", "b"));
        assertTrue(zalsaTixVersion.CompiledVersion().startsWith("BuildTag  -1  -600  -53"));
    }
}
