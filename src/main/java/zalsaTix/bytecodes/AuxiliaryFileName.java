/*
 * Names the auxiliary stream by appending .aux to the database name.
 */
package zalsaTix.bytecodes;

public final class AuxiliaryFileName {

    public static String of(String name) {
        return name + ".aux";
    }
}
