/*
 * Equality and ordering for stored values.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

import java.math.BigDecimal;
import java.util.Arrays;

public final class Values {

    public static boolean equal(Object a, Object b) {
        // Wrapping both values in one-element arrays lets deepEquals handle nulls and compare
        // arrays by content.
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }

    /**
     * Orders two values, nulls first: numbers by value, strings by
     * GlobalDatabaseConfig.StringComparison unless exact, the rest by compareTo.
     */
    public static int compare(Object a, Object b, boolean exact) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a.getClass() == b.getClass()) {
                return ((Comparable<Object>) a).compareTo(b);
            }
            // Numbers of different classes are compared through their decimal text, so Integer 2
            // against Long 3 gives -1.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof String && b instanceof String && !exact && GlobalDatabaseConfig.StringComparison != null) {
            return GlobalDatabaseConfig.StringComparison.compare((String) a, (String) b);
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
