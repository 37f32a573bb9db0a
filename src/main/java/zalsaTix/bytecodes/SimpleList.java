/*
 * An ArrayList that adds removeAt by index, an in-place natural-order sort, and a static formatter
 * that prints an array or list with each item through ObjectFormatter.
 */
package zalsaTix.bytecodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SimpleList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public SimpleList() {
    }

    public SimpleList(int capacity) {
        super(capacity);
    }

    public SimpleList(Collection<? extends T> items) {
        super(items);
    }

    public T removeAt(int index) {
        return remove(index);
    }

    /**
     * Sorts by natural order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sort() {
        // The raw cast lets Collections.sort run on any T; items that are not mutually Comparable
        // throw ClassCastException.
        Collections.sort((List) this);
    }

    /**
     * Formats an Object[] or a List as [a, b], each item through ObjectFormatter.format.
     */
    public static String format(Object o) {
        Iterable<?> items = o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : (List<?>) o;
        StringBuilder sb = new StringBuilder("[");
        for (Object item : items) {
            // The builder holds only "[" until the first item is appended, so a length above 1
            // means a separator is needed.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(ObjectFormatter.format(item));
        }
        return sb.append("]").toString();
    }
}
