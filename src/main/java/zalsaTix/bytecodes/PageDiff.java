/*
 * Change pairs an offset within a page with the bytes to put there. Changes are ordered by offset
 * alone, so sorting a list of them gives ascending offsets, and two changes at the same offset
 * compare equal.
 */
package zalsaTix.bytecodes;

public final class PageDiff {

    /**
     * Bytes to write at an offset in a page; changes sort by offset.
     */
    public static final class Change implements Comparable<Change> {

        public final int offset;
        public final byte[] data;

        public Change(int offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }

        @Override
        public int compareTo(Change o) {
            return offset < o.offset ? -1 : (offset == o.offset ? 0 : 1);
        }
    }
}
