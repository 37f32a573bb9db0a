package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Serializers;
import zalsaTix.bytecodes.ArraySerializer;
import zalsaTix.bytecodes.StreamFactory;
import zalsaTix.bytecodes.ByteStream;
import zalsaTix.bytecodes.ArrayBytes;

import java.util.Map;

public final class ByteTool {

    public static Object BGetValue(Map<String, Object> map, String name) {
        Object rs = map.get(name);
        // FNoneObject.Value tells an absent key apart from a key mapped to null.
        if (rs == null && map.containsKey(name) == false) {
            return FNoneObject.Value;
        }
        return rs;
    }

    public static <T> T ObjectConvert(Class<T> cls, byte[] data, int start) {
        ByteStream rs = new ByteStream(data);
        rs.setPosition(start);
        return Serializers.forClass(cls).read(rs);
    }

    public static byte[] Resize(byte[] a, int size) {
        return ArrayBytes.resize(a, size);
    }

    protected static <T> void Serialize(T row, ByteStream ms) {
        // byte[] rows are written directly; other rows use the serializer for their runtime class.
        if (row instanceof byte[]) {
            byte[] b = (byte[]) row;
            ms.write(b);
        } else {
            Serializers.forClass(row.getClass()).write(ms, row);
        }
    }

    public static byte[] ArrayConvert(Object[] items) {
        ByteStream ms = StreamFactory.create(8192);
        ArraySerializer.write(ms, items);
        // The stream buffer can be longer than the data written, so only length() bytes are copied
        // out.
        byte[] rs = new byte[ms.length()];
        ArrayBytes.copy(ms.buffer(), 0, rs, 0, rs.length);
        return rs;
    }

    public static Object[] ArrayConvert(byte[] bytes) {
        return (Object[]) ArraySerializer.read(new ByteStream(bytes));
    }
}
