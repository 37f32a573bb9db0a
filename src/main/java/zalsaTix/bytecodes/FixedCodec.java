/*
 * Codec for values that always take size() bytes, written and read through a BoxWriter and a
 * BoxReader.
 */
package zalsaTix.bytecodes;

/**
 * Writes and reads values of one fixed byte size.
 */
public interface FixedCodec<T> {

    int size();

    T read(BoxReader reader);

    void write(BoxWriter writer, T value);
}
