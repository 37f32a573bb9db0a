/*
 * One unit of work that returns a value; call takes no arguments.
 */
package zalsaTix.bytecodes;

public interface Task<T> {

    T call();
}
