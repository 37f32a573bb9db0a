/*
 * Cursor-based reader over a byte array: each read consumes bytes at the current position and
 * advances it, seek moves the cursor, and getArray exposes the backing array. Besides primitives
 * it reads strings, UUIDs, dates, big numbers, DataType tags and Segment ranges.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

public interface BoxReader {

    int getPosition();

    void seek(int offset);

    int currentPosition();

    byte[] getArray();

    double readDouble();

    float readFloat();

    boolean readBoolean();

    byte readByte();

    void readBytesInto(byte[] arr, int off, int len);

    int readShorts(short[] v, int pos);

    byte[] readBytes(int length);

    char readChar();

    short readShort();

    int readInt();

    long readLong();

    String readString();

    UUID readUUID();

    Date readDate();

    BigInteger readBigInteger();

    BigDecimal readBigDecimal();

    boolean readFlag();

    DataType readDataType();

    Segment readRange();
}
