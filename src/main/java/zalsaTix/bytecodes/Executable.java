/*
 * Base for an action that is run through its single abstract Exe method.
 */
package zalsaTix.bytecodes;

public abstract class Executable {

    public abstract void Exe();
}
