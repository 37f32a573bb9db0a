/*
 * Base of a byte range bound for the file; position and size are public and mutable, so they can
 * be set after construction.
 */
package zalsaTix.bytecodes;

/**
 * One range of bytes bound for the file. A page's Snapshot carries its own bytes in segments.
 */
public class PendingWrite {

    public long position;
    public int size;

    protected PendingWrite() {
    }

    /**
     * Starts empty: serializing a row into the layout gives it its range.
     */
    public PendingWrite(Segment layout) {
    }

    /**
     * The base class always throws UnsupportedOperationException here, so a type that is walked by
     * segments must override this method.
     */
    public void forEachSegment(SegmentSink sink) {
        Errors.notSupported();
    }
}
