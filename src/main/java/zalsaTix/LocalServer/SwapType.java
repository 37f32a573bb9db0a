/*
 * Closed set of two swap-mode constants, compared by identity; the private constructor stops any
 * others from being made.
 */
package zalsaTix.LocalServer;

public final class SwapType {

    private SwapType(String _name) {
        name = _name;
    }

    final String name;

    public static final SwapType None = new SwapType("None");

    public static final SwapType Last = new SwapType("Last");

    @Override
    public String toString() {
        // Gives the class name plus the constant's name, such as
        // "zalsaTix.LocalServer.SwapType.None".
        return this.getClass().getName() + "." + name;
    }
}
