/*
 * Pairs a class with Serializers: read decodes the next tagged value and converts it to the class,
 * and write encodes any value.
 */
package zalsaTix.bytecodes;

/**
 * Writes and reads values of one class in the tagged format. A byte[] stands for bytes already in
 * that format: it is written as it is, and reading one gives the bytes of the next value.
 */
public final class TypeDescriptor<T> {

    public final Class<T> type;

    TypeDescriptor(Class<T> type) {
        this.type = type;
    }

    public T read(BoxReader reader) {
        if (type == byte[].class) {
            // The reader's positions before and after readValue bound one whole value, which is
            // copied out unchanged.
            int start = reader.getPosition();
            Serializers.readValue(reader);
            byte[] bs = new byte[reader.getPosition() - start];
            System.arraycopy(reader.getArray(), start, bs, 0, bs.length);
            return (T) bs;
        }
        return Serializers.convert(Serializers.readValue(reader), type);
    }

    public void write(BoxWriter writer, Object value) {
        // Raw bytes pass through only when both value and descriptor are byte[]; a byte[] under
        // any other descriptor is encoded as a value.
        if (value instanceof byte[] && type == byte[].class) {
            writer.writeBytes((byte[]) value);
        } else {
            Serializers.writeValue(writer, value);
        }
    }
}
