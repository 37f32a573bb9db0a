/*
 * Single-method comparison callback for two values of one type.
 */
package zalsaTix.bytecodes;

public interface Comparer<T> {

    int compare(T a, T b);
}
