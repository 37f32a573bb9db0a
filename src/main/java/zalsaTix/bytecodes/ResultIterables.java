/*
 * Adapts between the row-cursor protocol, where hasNext advances, and java.util.Iterator, where
 * next advances. wrap caches one hasNext answer per row, copy drains an Iterable into a list, and
 * of serves a list through the cursor protocol.
 */
package zalsaTix.bytecodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Between RecordIterable and java.lang.Iterable.
 */
public final class ResultIterables {

    /**
     * As an Iterable: hasNext may be asked any number of times per row.
     */
    public static <V> Iterable<V> wrap(final RecordIterable<V> source) {
        return new Iterable<V>() {
            @Override
            public Iterator<V> iterator() {
                final RecordIterator<V> it = source.iterator2();
                return new Iterator<V>() {
                    // null means the underlying cursor hasn't been moved to the next row yet.
                    // Caching the answer keeps repeated hasNext calls from skipping rows.
                    private Boolean has;

                    @Override
                    public boolean hasNext() {
                        if (has == null) {
                            has = it.hasNext();
                        }
                        return has;
                    }

                    @Override
                    public V next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // Cleared so the following hasNext moves the cursor again.
                        has = null;
                        return it.next();
                    }

                    @Override
                    public void remove() {
                        Errors.notSupported();
                    }
                };
            }
        };
    }

    /**
     * Every row now, so the result outlives its box.
     */
    public static <V> List<V> copy(Iterable<V> source) {
        ArrayList<V> list = new ArrayList<V>();
        for (V v : source) {
            list.add(v);
        }
        return list;
    }

    public static <V> RecordIterable<V> of(final List<V> items) {
        return new RecordIterable<V>() {
            @Override
            public RecordIterator<V> iterator2() {
                return new RecordIterator<V>() {
                    // Starts at -1 so the first hasNext lands on element 0.
                    private int index = -1;

                    @Override
                    public boolean hasNext() {
                        // Each call advances, even past the end; a next after false makes
                        // items.get throw.
                        return ++index < items.size();
                    }

                    @Override
                    public V next() {
                        return items.get(index);
                    }

                    @Override
                    public void advance() {
                        index++;
                    }
                };
            }
        };
    }
}
