/*
 * A callback that receives part of an array, from offset for length bytes, to be written at a file
 * position.
 */
package zalsaTix.bytecodes;

public interface SegmentSink {

    void write(long position, byte[] bytes, int offset, int length);
}
