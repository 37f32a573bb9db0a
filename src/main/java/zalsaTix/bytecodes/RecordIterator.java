/*
 * A cursor where hasNext advances and next only reads, unlike java.util.Iterator;
 * ResultIterables.wrap adapts it.
 */
package zalsaTix.bytecodes;

/**
 * hasNext moves to the next row and tells whether there is one; next returns that row.
 */
public interface RecordIterator<V> {

    boolean hasNext();

    V next();

    /**
     * Moves to the next row, as hasNext does, without telling whether there was one.
     */
    void advance();
}
