/*
 * end is fixed at construction as the stream's position plus size. skipRest seeks the reader to
 * end, and remaining measures from the writer, so a region built on a reader serves the first and
 * one built on a writer the second. Size 16 started at 100, with the writer now at 110, gives 6
 * remaining.
 */
package zalsaTix.bytecodes;

public final class FixedLayout {

    /**
     * A fixed-size area that starts at the stream's current position.
     */
    public static final class Region {

        private final BoxReader reader;
        private final BoxWriter writer;
        private final int end;

        public Region(BoxReader reader, int size) {
            this.reader = reader;
            this.writer = null;
            this.end = reader.getPosition() + size;
        }

        public Region(BoxWriter writer, int size) {
            this.reader = null;
            this.writer = writer;
            this.end = writer.getPosition() + size;
        }

        public void skipRest() {
            reader.seek(end);
        }

        public int remaining() {
            return end - writer.getPosition();
        }
    }
}
