/*
 * One shared, mutable array of sixteen name slots, all null until they are assigned.
 */
package zalsaTix.bytecodes;

/**
 * Names of watched stream buffers, by cache slot.
 */
public final class StreamNames {

    public static final String[] names = new String[16];
}
