/*
 * A source of rows that hands out a fresh cursor per iterator2 call.
 */
package zalsaTix.bytecodes;

public interface RecordIterable<V> {

    RecordIterator<V> iterator2();
}
