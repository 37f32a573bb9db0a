package zalsaTix.bytecodes;

/**
 * One range of bytes bound for the file. A page's Snapshot carries its own bytes in segments.
 */
public class PendingWrite {

    public long position;
    public int size;

    protected PendingWrite() {
    }

    public PendingWrite(Segment layout) {
        this.size = 0;
    }

    public void forEachSegment(SegmentSink sink) {
        Errors.notSupported();
    }
}
