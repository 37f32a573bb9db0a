/*
 * Builds a display string from the build tag's class name, the version numbers and the JVM's
 * data-model bit width.
 */
package zalsaTix;

import zalsaTix.bytecodes.BuildTag;

public final class zalsaTixVersion {

    private static final int cVer = 53; 


    public static final String CompiledVersion() {
        return BuildTag.class.getSimpleName() + "  -" + Version() + "  -" + 600 + "  -" + cVer + "  "
        		+ "" + System.getProperty("sun.arch.data.model") + "bit";
    }

    public static int Version() {
        return 1;
    }
}
