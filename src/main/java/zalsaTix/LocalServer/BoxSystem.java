/*
 * Collects static helpers. TypeConvert builds maps and arrays from varargs, CPerformance prints
 * time-stamped messages and fills "{n}" placeholders, DBDebug deletes a database's files by name
 * or address and runs one shared stopwatch, and Lock runs a task under a monitor.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.bytecodes.AuxiliaryFileName;
import zalsaTix.bytecodes.DatabaseFileName;
import zalsaTix.bytecodes.ObjectFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BoxSystem {

    public static class TypeConvert {

        /**
         * An argument that is already a HashMap is returned as the same instance, not a copy.
         */
        public static HashMap<String, Object> ToHashMap(Map<String, Object> pt) {
            if (pt instanceof HashMap) {
                return (HashMap<String, Object>) pt;
            }
            return new HashMap<String, Object>(pt);
        }

        /**
         * Items alternate key and value, and keys must be Strings. ("a", 1, "b", 2) gives {a=1,
         * b=2}, and an odd count throws ArrayIndexOutOfBoundsException on the last key.
         */
        private static Map<String, Object> amap(Map<String, Object> map, Object... items) {
            for (int i = 0; i < items.length; i += 2) {
                map.put((String) items[i], items[i + 1]);
            }
            return map;
        }

        public static HashMap<String, Object> map(Object... items) {
            // A single argument is never a key. A Map is copied and any other object goes through
            // ObjectFormatter.toMap, while no arguments give an empty map.
            if (items.length == 1) {
                Object o = items[0];
                if (o instanceof Map) {
                    return new HashMap<String, Object>((Map<String, Object>) o);
                }
                return ObjectFormatter.toMap(o);
            }
            return (HashMap<String, Object>) amap(new HashMap<String, Object>(), items);
        }

        public static LinkedHashMap<String, Object> linkedmap(Object... items) {
            // This keeps insertion order and has no single-argument special case, so one item
            // throws.
            return (LinkedHashMap<String, Object>) amap(new LinkedHashMap<String, Object>(), items);
        }

        public static Object[] array() {
            return new Object[0];
        }

        public static Object[] array0(Object[] a0) {
            return a0;
        }

        public static Object[] array1(Object a1) {
            // An Iterable is expanded into its elements, and anything else becomes a one-element
            // array.
            if (a1 instanceof Iterable) {
                return array3((Iterable<?>) a1);
            }
            return new Object[]{a1};
        }

        public static Object[] array2(Object[] a0, Object a1) {
            // The array grows by one and the value goes last: {1, 2} plus 3 gives {1, 2, 3}.
            Object[] rv = new Object[a0.length + 1];
            System.arraycopy(a0, 0, rv, 0, a0.length);
            rv[rv.length - 1] = a1;
            return rv;
        }

        public static Object[] array3(Iterable<?> a1) {
            ArrayList<Object> ve = new ArrayList<Object>();
            for (Object o : a1) {
                ve.add(o);
            }
            return ve.toArray();
        }
    }

    public static class CPerformance {

        /**
         * Print writes nothing until this is set to true.
         */
        public boolean PrintEnable = false;

        public void Print(String desc) {
            if (PrintEnable) {
                System.out.println(desc + " - " + (new Date()).toString());
            }
        }

        public String MessageFormat(String frm, Object... args) {
            if (frm == null) {
                return "";
            }
            if (args == null || args.length < 1) {
                return frm;
            }
            // Every occurrence of "{i}" is replaced, and a null argument becomes "null". "{0}-{1}"
            // with ("a", null) gives "a-null".
            for (int i = 0; i < args.length; ++i) {
                frm = frm.replace("{" + i + "}", args[i] + "");
            }
            return frm;
        }

        public Object ChangeType(Object value, Class<?> cls) {
            return null;
        }
    }
    public static CPerformance performance = new CPerformance();

    public static final class DBDebug{

        public static boolean DeleteDBFiles(long... addrs) {
            return DeleteDBFiles(null, addrs);
        }

        /**
         * The &= operator still evaluates the right side after a failure, so every address is
         * tried and the result is true only if all deletions succeed.
         */
        public static boolean DeleteDBFiles(String root, long... addrs) {
            boolean rv = true;
            for (long a : addrs) {
                rv &= DeleteDBFiles(a, root);
            }
            return rv;
        }

        public static boolean DeleteDBFiles(long addr, String root) {
            // The address is turned into a file name by the default naming rule of DatabaseConfig.
            return DeleteDBFiles(DatabaseConfig.GetNameByAddrDefault(addr), root);
        }

        public static boolean DeleteDBFiles(String name, String root) {
            // The database file, its auxiliary file and the bare name are deleted, then the
            // auxiliary file and bare name of the derived buffer. Every deletion is attempted.
            boolean result = true;
            result &= Delete(DatabaseFileName.of(name),root);
            result &= Delete(AuxiliaryFileName.of(name),root);
            result &= Delete(name,root);
            name = (QBuffer.GetBufferName(name));
            result &= Delete(AuxiliaryFileName.of(name),root);
            result &= Delete(name,root);
            return result;
        }

        private static boolean Delete(String name,String root) {
            // A null root falls back to BoxFileStreamConfig.RootPath. The root is joined to the
            // name directly, so it must end with a path separator.
            if(root == null){
            	root = BoxFileStreamConfig.RootPath;
            }
            name = root + name;
            File f = new File(name);
            // A file that does not exist counts as deleted.
            if (f.exists()) {
                return f.delete();
            }
            return true;
        }

        /**
         * One static start time is shared, so a second StartWatch resets it for every caller.
         */
        static long startTime;

        public static long StartWatch() {
            return startTime = System.currentTimeMillis();
        }

        public static long StopWatch() {
            return System.currentTimeMillis() - startTime;
        }
        
        public static boolean Equals(Object a,Object b){
        	// This compares references only and never calls equals.
        	return a == b;
        }
    }

    /**
     * Every Lock call with a null locker synchronizes on this one monitor, so such calls run one
     * at a time.
     */
    private static final Object defaultLocked = new Object();

    public static final void Lock(Runnable run, Object locker) {
        if (locker == null) {
            locker = defaultLocked;
        }
        synchronized (locker) {
            run.run();
        }
    }

}
