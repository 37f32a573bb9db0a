/*
 * Converts between objects and bytes with Serializers over a ByteBufferStream. It also offers a
 * map lookup that tells an absent key apart from a null value.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ByteBufferStream;
import zalsaTix.bytecodes.Serializers;

import java.util.Arrays;
import java.util.Map;

public final class ByteTool {

    public static Object BGetValue(Map<String, Object> map, String name) {
        Object rs = map.get(name);
        // An absent key returns FNoneObject.Value, while a key present with a null value returns
        // null.
        if (rs == null && map.containsKey(name) == false) {
            return FNoneObject.Value;
        }
        return rs;
    }

    public static <T> T ObjectConvert(Class<T> cls, byte[] data, int start) {
        ByteBufferStream rs = new ByteBufferStream(data);
        rs.seek(start);
        return Serializers.forClass(cls).read(rs);
    }

    public static byte[] Resize(byte[] a, int size) {
        return Arrays.copyOf(a, size);
    }

    protected static <T> void Serialize(T row, ByteBufferStream ms) {
        // A byte[] row is written raw, and any other row is serialized by its runtime class.
        if (row instanceof byte[]) {
            byte[] b = (byte[]) row;
            ms.writeBytes(b);
        } else {
            Serializers.forClass(row.getClass()).write(ms, row);
        }
    }

    public static byte[] ArrayConvert(Object[] items) {
        // The buffer starts at 8192 bytes, and the result is cut to the written length given by
        // getPosition.
        ByteBufferStream ms = new ByteBufferStream(8192);
        Serializers.forClass(Object[].class).write(ms, items);
        byte[] rs = new byte[ms.getPosition()];
        System.arraycopy(ms.getArray(), 0, rs, 0, rs.length);
        return rs;
    }

    public static Object[] ArrayConvert(byte[] bytes) {
        return Serializers.forClass(Object[].class).read(new ByteBufferStream(bytes));
    }
}
