/*
 * Positional byte stream: reads and writes take an absolute position, so the stream keeps no
 * cursor, and its length can be read or set; FileLayer brackets each Write with BeginWrite and
 * EndWrite.
 */
package zalsaTix.LocalServer.IO;

/**
 * A database file, or what stands in for one.
 */
public interface IBStream {

    void Dispose();

    void BeginWrite(long appID, int maxLen);

    void EndWrite();

    void Flush();

    long Length();

    void SetLength(long value);

    int Read(long position, byte[] buffer, int offset, int count);

    void Write(long position, byte[] buffer, int offset, int count);
}
