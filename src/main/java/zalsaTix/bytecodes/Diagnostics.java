/*
 * Shared instance that reports a resize through BoxSystem.performance, formatted with the name and
 * the old and new sizes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

public final class Diagnostics {

    public static final Diagnostics log = new Diagnostics();

    public void resized(String name, int from, int to) {
        BoxSystem.performance.Print(BoxSystem.performance.MessageFormat("{0} resized {1} -> {2}", name, from, to));
    }
}
