/*
 * Rounds a size up to the next multiple of the configured minimum block size; with a block size of
 * 8, 13 becomes (13+7)/8*8 = 16 and 16 stays 16.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

public final class Alignment {

    /**
     * Rounds up to a multiple of C.MinBlockSize.
     */
    public static int align(int size) {
        int b = GlobalDatabaseConfig.C.MinBlockSize;
        return (size + b - 1) / b * b;
    }
}
