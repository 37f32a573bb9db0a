/*
 * Holds where a logged row is, in two final fields set once.
 */
package zalsaTix.bytecodes;

/**
 * Where a logged row's bytes are: a file position and a length (negative for a delete).
 */
public final class ValueRef {

    public final long appID;
    public final int length;

    public ValueRef(long appID, int length) {
        this.appID = appID;
        this.length = length;
    }
}
