/*
 * Cursor-based writer that mirrors BoxReader. Each write stores its value at the current position
 * and advances it, seek moves the cursor, and getArray exposes the backing array. Values must be
 * read back in the same order and with the same types they were written in, because the format
 * carries no field names.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

public interface BoxWriter {

    int getPosition();

    void seek(int offset);

    int currentPosition();

    byte[] getArray();

    void reserve(int offsetSize);

    void writeDouble(double v);

    void writeFloat(float v);

    void writeBoolean(boolean v);

    void writeByte(byte v);

    void writeBytes(byte[] arr);

    void writeBytesRange(byte[] arr, int o, int l);

    void writeShorts(short[] ss, int off, int len);

    void writeChar(char v);

    void writeShort(short v);

    void writeInt(int v);

    void writeLong(long v);

    void writeString(String v);

    void writeUUID(UUID uid);

    void writeDate(Date date);

    void writeBigInteger(BigInteger v);

    void writeBigDecimal(BigDecimal v);

    boolean writeBooleanValue(boolean v);

    void writeDataType(DataType dm);

    void writeRange(Segment seg);
}
