/*
 * Single-method test of whether another object shares this one's location.
 */
package zalsaTix.bytecodes;

public interface LocationComparable<T> {

    boolean isSameLocation(T other);
}
