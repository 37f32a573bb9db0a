/*
 * Maps each kind of value the record format stores to a one-byte tag and a Java class. byCode
 * inverts the tag, so a reader can turn a stored byte back into its constant, and of picks the tag
 * for a class when writing.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * The tags of the record format, one per kind of value.
 */
public enum DataType {
    Null(0, Object.class), Boolean(1, Boolean.class), Byte(2, Byte.class), Char(3, Character.class),
    Short(4, Short.class), Int(5, Integer.class), Long(6, Long.class), Float(7, Float.class),
    Double(8, Double.class), String(9, String.class), Date(10, Date.class), UUID(11, UUID.class),
    BigInteger(12, BigInteger.class), BigDecimal(13, BigDecimal.class), Bytes(14, byte[].class),
    Array(15, Object[].class), Map(16, Map.class);

    /**
     * Sized 17 to hold codes 0..16, and filled by the static block after the constants exist; a
     * constant with a higher code would need a larger array.
     */
    public static final DataType[] byCode = new DataType[17];

    static {
        for (DataType t : values()) {
            byCode[t.code] = t;
        }
    }

    public final byte code;
    public final Class<?> type;

    DataType(int code, Class<?> type) {
        this.code = (byte) code;
        this.type = type;
    }

    /**
     * The tag for a class; primitives take their wrapper's, and any other class is a Map (a bean).
     */
    public static DataType of(Class<?> cls) {
        // A null class is treated like a missing value.
        if (cls == null) {
            return Null;
        }
        // Wrapping first lets int.class match Integer, long.class match Long, and so on.
        cls = wrap(cls);
        // Null is skipped here because its class is Object; plain Object falls through to the last
        // line and gets Null there.
        for (DataType t : values()) {
            if (t != Null && t.type == cls) {
                return t;
            }
        }
        // A concrete map such as HashMap is not equal to Map.class, so it is caught here by
        // assignability.
        if (Map.class.isAssignableFrom(cls)) {
            return Map;
        }
        // byte[] was already matched as Bytes above; other arrays such as int[] or String[] differ
        // from Object[].class and land here as Array.
        if (cls.isArray()) {
            return Array;
        }
        // Any other class, such as Example.Member, passes every test and is tagged Map.
        return cls == Object.class ? Null : Map;
    }

    /**
     * Non-primitive classes are returned unchanged; the fall-through return gives Double for
     * double.
     */
    public static Class<?> wrap(Class<?> cls) {
        if (!cls.isPrimitive()) {
            return cls;
        }
        if (cls == int.class) {
            return Integer.class;
        }
        if (cls == char.class) {
            return Character.class;
        }
        if (cls == long.class) {
            return java.lang.Long.class;
        }
        if (cls == boolean.class) {
            return java.lang.Boolean.class;
        }
        if (cls == short.class) {
            return java.lang.Short.class;
        }
        if (cls == byte.class) {
            return java.lang.Byte.class;
        }
        if (cls == float.class) {
            return java.lang.Float.class;
        }
        return java.lang.Double.class;
    }
}
