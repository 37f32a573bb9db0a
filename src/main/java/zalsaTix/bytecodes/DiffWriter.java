/*
 * Turns writes mixed with skips into a compact byte array plus a list of target segments, so only
 * changed ranges of a stored area get written. The writer holds only the bytes actually written,
 * while baseOffset tracks the logical offset including skipped gaps. Example: write 12 bytes, skip
 * 4, write 2 gives segments (0,12) and (16,2) over 14 buffered bytes.
 */
package zalsaTix.bytecodes;

public final class DiffWriter {

    public final BoxWriter writer;
    long baseOffset;
    long lastPosition;
    SimpleList<Segment> diffs;

    public DiffWriter(BoxWriter writer) {
        this.writer = writer;
        writer.seek(0);
        baseOffset = lastPosition = 0;
        diffs = new SimpleList<Segment>();
    }

    public void skip(int l) {
        if (l < 0) {
            Errors.fail();
        }
        if (l == 0) {
            return;
        }
        long diffLen = writer.getPosition() - lastPosition;
        if (diffLen < 0) {
            Errors.fail();
        }
        if (diffLen > 0) {
            diffs.add(new Segment(baseOffset, (int) diffLen));
        }
        // The gap is added to the logical offset only and is never written into the buffer.
        baseOffset = baseOffset + diffLen + l;
        lastPosition = writer.getPosition();
    }

    public PendingWrite toSnapshot(Segment info) {
        long diffLen = writer.getPosition() - lastPosition;
        if (diffLen < 0) {
            Errors.fail();
        }
        if (diffLen > 0) {
            diffs.add(new Segment(baseOffset, (int) diffLen));
        }
        byte[] b = new byte[writer.currentPosition()];
        System.arraycopy(writer.getArray(), 0, b, 0, b.length);
        return new Snapshot(b, diffs, info);
    }

    static class Snapshot extends PendingWrite {

        private byte[] bytes;
        private SimpleList<Segment> diffs;
        private Segment info;

        public Snapshot(byte[] bytes, SimpleList<Segment> diffs, Segment info) {
            this.bytes = bytes;
            this.diffs = diffs;
            this.info = info;
        }

        @Override
        public void forEachSegment(SegmentSink sink) {
            int len = diffs.size();
            int off = 0;
            for (int i = 0; i < len; i++) {
                Segment diff = diffs.get(i);
                // Segments are taken in order from the start of the buffer, each sent to
                // info.position plus its logical offset.
                sink.write(info.position + diff.position, bytes, off, diff.length);
                off += diff.length;
            }
        }
    }

    public static PendingWrite encode(Segment info, SimpleList<PageDiff.Change> diffs, BoxWriter writer) {
        diffs.sort();
        DiffWriter dw = new DiffWriter(writer);
        int lastPos = 0;
        for (PageDiff.Change df : diffs) {
            // Changes must not overlap after sorting, because an overlap gives a negative skip,
            // which is rejected.
            dw.skip(df.offset - lastPos);
            lastPos = df.offset + df.data.length;
            if (lastPos > info.length) {
                Errors.failWith(lastPos + " Over " + info.length);
            }
            dw.writer.writeBytes(df.data);
        }
        return dw.toSnapshot(info);
    }
}
