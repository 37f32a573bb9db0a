/*
 * Single-method interface for objects that report a long identifier.
 */
package zalsaTix.bytecodes;

public interface Identifiable {

    long getId();
}
