/*
 * An immutable byte range given by start position and length. of builds one, and sameAs tests both
 * fields for equality, returning false for null.
 */
package zalsaTix.bytecodes;

/**
 * A range of the file: a position and a length.
 */
public final class Segment {

    public final long position;
    public final int length;

    public Segment(long position, int length) {
        this.position = position;
        this.length = length;
    }

    public static Segment of(long position, int length) {
        return new Segment(position, length);
    }

    public boolean sameAs(Segment o) {
        return o != null && position == o.position && length == o.length;
    }
}
