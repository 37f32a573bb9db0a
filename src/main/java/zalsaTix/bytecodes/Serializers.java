/*
 * Writes and reads tagged values over BoxWriter and BoxReader, and converts read values to a
 * requested class. writeValue writes a value's DataType tag and hands the value to writeBody;
 * readValue reads the tag and hands it to readBody. readBody mirrors writeBody case for case, so
 * the two must change together. Arrays and maps recurse through writeValue and readValue, so each
 * element carries its own tag. forClass keeps one TypeDescriptor per class in a cache guarded by a
 * lock.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.MemoryStream;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tagged value format: a DataType code, then the value. Maps write their size and entries,
 * arrays their length and items, and beans are written as maps of their fields, so any class can
 * read any row back.
 */
public final class Serializers {

    private static final HashMap<Class<?>, TypeDescriptor<?>> cache = new HashMap<Class<?>, TypeDescriptor<?>>();

    public static <T> TypeDescriptor<T> forClass(Class<T> cls) {
        // Lookup and insert run under the cache's lock, so two threads asking for the same class
        // get the same descriptor.
        synchronized (cache) {
            TypeDescriptor<T> d = (TypeDescriptor<T>) cache.get(cls);
            if (d == null) {
                d = new TypeDescriptor<T>(cls);
                cache.put(cls, d);
            }
            return d;
        }
    }

    /**
     * One value's bytes.
     */
    public static byte[] toBytes(Object v) {
        ByteBufferStream w = new ByteBufferStream(256);
        writeValue(w, v);
        // The buffer can be longer than what was written, so copying up to the position keeps only
        // the value's bytes.
        return Arrays.copyOf(w.getArray(), w.getPosition());
    }

    public static void writeValue(BoxWriter w, Object v) {
        // A MemoryStream becomes its byte array and a List becomes an Object[], so they are tagged
        // as Bytes or Array and read back in those forms.
        if (v instanceof MemoryStream) {
            v = ((MemoryStream) v).toArray();
        } else if (v instanceof List) {
            v = ((List<?>) v).toArray();
        }
        DataType t = v == null ? DataType.Null : DataType.of(v.getClass());
        w.writeDataType(t);
        writeBody(w, t, v);
    }

    /**
     * A value of type t without its tag.
     */
    static void writeBody(BoxWriter w, DataType t, Object v) {
        switch (t) {
            case Null:
                break;
            case Boolean:
                w.writeBoolean((Boolean) v);
                break;
            case Byte:
                w.writeByte((Byte) v);
                break;
            case Char:
                w.writeChar((Character) v);
                break;
            case Short:
                w.writeShort((Short) v);
                break;
            case Int:
                w.writeInt((Integer) v);
                break;
            case Long:
                w.writeLong((Long) v);
                break;
            case Float:
                w.writeFloat((Float) v);
                break;
            case Double:
                w.writeDouble((Double) v);
                break;
            case String:
                w.writeString((String) v);
                break;
            case Date:
                w.writeDate((Date) v);
                break;
            case UUID:
                w.writeUUID((UUID) v);
                break;
            case BigInteger:
                w.writeBigInteger((BigInteger) v);
                break;
            case BigDecimal:
                w.writeBigDecimal((BigDecimal) v);
                break;
            case Bytes:
                // The length comes first so that readBody can call readBytes with the exact count.
                w.writeInt(((byte[]) v).length);
                w.writeBytes((byte[]) v);
                break;
            case Array:
                // Each item goes through writeValue with its own tag, so an array may mix types
                // and nulls.
                int n = Array.getLength(v);
                w.writeInt(n);
                for (int i = 0; i < n; i++) {
                    writeValue(w, Array.get(v, i));
                }
                break;
            default:
                // Every other tag is written as a map: a Map as it is, and any other object
                // through ObjectFormatter.toMap, followed by the size and then each tagged key and
                // value.
                Map<?, ?> m = v instanceof Map ? (Map<?, ?>) v : ObjectFormatter.toMap(v);
                w.writeInt(m.size());
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    writeValue(w, e.getKey());
                    writeValue(w, e.getValue());
                }
        }
    }

    /**
     * Reads one value; maps come back as HashMap, arrays as Object[].
     */
    public static Object readValue(BoxReader r) {
        return readBody(r, r.readDataType());
    }

    static Object readBody(BoxReader r, DataType t) {
        switch (t) {
            case Null:
                return null;
            case Boolean:
                return r.readBoolean();
            case Byte:
                return r.readByte();
            case Char:
                return r.readChar();
            case Short:
                return r.readShort();
            case Int:
                return r.readInt();
            case Long:
                return r.readLong();
            case Float:
                return r.readFloat();
            case Double:
                return r.readDouble();
            case String:
                return r.readString();
            case Date:
                return r.readDate();
            case UUID:
                return r.readUUID();
            case BigInteger:
                return r.readBigInteger();
            case BigDecimal:
                return r.readBigDecimal();
            case Bytes:
                return r.readBytes(r.readInt());
            case Array:
                Object[] a = new Object[r.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = readValue(r);
                }
                return a;
            default:
                // Any tag not listed is read as a map, matching writeBody's default. A capacity of
                // n * 2 keeps a HashMap of n entries from resizing under the default load factor.
                int n = r.readInt();
                HashMap<Object, Object> m = new HashMap<Object, Object>(n * 2);
                for (int i = 0; i < n; i++) {
                    m.put(readValue(r), readValue(r));
                }
                return m;
        }
    }

    /**
     * Converts a read value to cls: numbers to another numeric type, maps to another map class or
     * to a bean, arrays to another array type.
     */
    public static <T> T convert(Object v, Class<T> cls) {
        if (v == null) {
            return null;
        }
        Class<?> c = DataType.wrap(cls);
        // A value already of the class is returned as it is, except for a map. A map passes only
        // when the target is Object, Map or the map's own exact class, so a HashMap asked for as a
        // bean class goes on below to fill a new bean.
        if (c == Object.class || (c.isInstance(v) && !(v instanceof Map && c != v.getClass() && c != Map.class))) {
            return (T) v;
        }
        if (v instanceof Number && Number.class.isAssignableFrom(c)) {
            Number n = (Number) v;
            // Number's methods may narrow: a Long 300 asked for as Byte gives 44. BigDecimal and
            // BigInteger are built from the number's text, and BigInteger drops the fraction, so
            // 2.75 gives 2.
            Object r = c == Integer.class ? Integer.valueOf(n.intValue())
                    : c == Long.class ? Long.valueOf(n.longValue())
                    : c == Double.class ? Double.valueOf(n.doubleValue())
                    : c == Float.class ? Float.valueOf(n.floatValue())
                    : c == Short.class ? Short.valueOf(n.shortValue())
                    : c == Byte.class ? Byte.valueOf(n.byteValue())
                    : c == BigDecimal.class ? new BigDecimal(n.toString())
                    : c == BigInteger.class ? new BigDecimal(n.toString()).toBigInteger() : null;
            // A numeric target not in the list leaves r null, and the value falls through to the
            // later cases.
            if (r != null) {
                return (T) r;
            }
        }
        if (c == String.class) {
            return (T) v.toString();
        }
        if (c == MemoryStream.class && v instanceof byte[]) {
            return (T) new MemoryStream((byte[]) v);
        }
        if (c.isArray() && v instanceof Object[]) {
            Object[] src = (Object[]) v;
            // Builds an array of the target's component type and converts each item recursively,
            // so Object[]{1, 2} asked for as Long[] gives two Longs.
            Object a = Array.newInstance(c.getComponentType(), src.length);
            for (int i = 0; i < src.length; i++) {
                Array.set(a, i, convert(src[i], c.getComponentType()));
            }
            return (T) a;
        }
        if (v instanceof Map) {
            Object o;
            try {
                // A Map target gets a new HashMap. Any other class needs an accessible no-argument
                // constructor, and a failure here goes through Errors.rethrow.
                o = c == Map.class ? new HashMap<String, Object>() : c.newInstance();
            } catch (Throwable e) {
                return Errors.rethrow(e);
            }
            PropertyAccessor pa = PropertyAccessor.of(o.getClass());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Each entry is set by the text of its key, so a bean written by writeBody as a
                // map fills the fields of the same names.
                pa.set(o, String.valueOf(e.getKey()), e.getValue());
            }
            return (T) o;
        }
        return Errors.raise("Can't convert " + v.getClass().getName() + " to " + cls.getName());
    }
}
