/*
 * Serves the given files as read streams, one file for each read call, handing them out from last
 * to first; a ReadWrite request gets a 32-byte empty stream instead.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;

import java.io.File;

public class ReadonlyStreamConfig extends DatabaseConfig {

    private File[] readStreams;
    private int cpos;

    public ReadonlyStreamConfig(File... readStreams) {
        SwapFileBuffer = 1;
        this.readStreams = readStreams;
        ReadStreamCount = (byte) readStreams.length;
        cpos = readStreams.length;
    }

    @Override
    public SwapType GetSwapType() {
        return SwapType.None;
    }

    @Override
    public boolean ExistsStream(String path) {
        return false;
    }

    @Override
    public IBStream CreateStream(String path, StreamAccess access) {
        if (access == StreamAccess.ReadWrite) {
            return new CacheStreamConfig.EmptyIBStream(32, null);
        }
        // cpos starts at the file count, so the first read call gets the last file; more read
        // calls than files throw ArrayIndexOutOfBoundsException.
        --cpos;
        return new BoxFileStreamConfig.BStream(readStreams[cpos], access);
    }
}
