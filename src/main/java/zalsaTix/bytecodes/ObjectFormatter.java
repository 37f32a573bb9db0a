/*
 * Turns any object into a debug string: null, arrays and lists, byte arrays and java.* classes get
 * direct forms, and other objects become a map of property names to values.
 */
package zalsaTix.bytecodes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ObjectFormatter {

    public static HashMap<String, Object> toMap(Object o) {
        PropertyAccessor ti = PropertyAccessor.of(o.getClass());
        // Keeps the properties in the order the accessor lists them.
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (String key : ti.names(o)) {
            map.put(key, ti.get(o, key));
        }
        return map;
    }

    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "[NULL]";
        }
        return Arrays.toString(bytes);
    }

    public static String format(Object o) {
        // Any failure, including one from the accessor, is returned as a FormatError string
        // instead of being thrown.
        try {
            if (o == null) {
                return "{NULL}";
            }
            if (o instanceof Object[] || o instanceof List) {
                return SimpleList.format(o);
            } else if (o instanceof byte[]) {
                return bytesToString((byte[]) o);
            }
            if(o.getClass().isPrimitive()){
                return o.toString();
            }
            if(o.getClass().getName().startsWith("java")){
                return o.toString();
            }
            return toMap(o).toString();
        } catch (Throwable ex) {
            return "FormatError " + ex.toString();
        }
    }
}
