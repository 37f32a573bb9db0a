/*
 * Appends commit logs to a file layer opened by name from a config. write(BoxData...) merges
 * several logs into one before writing, and write(position, ...) wraps a single raw byte range in
 * a new log. Create builds a file-backed config with no read streams and a growth step of 1, an
 * optional backup root, and a swap buffer that stays off unless useSwap is set. close disposes the
 * layer and then the config.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.CommitLog;
import zalsaTix.bytecodes.FileLayer;

import java.io.Closeable;

public class Mirror implements Closeable {

    private FileLayer flayer;
    protected DatabaseConfig config;

    public static Mirror Create(long address) {
        return Create(address, null);
    }

    public static Mirror Create(long address, String backupRoot) {
        return Create(address, backupRoot, false);
    }

    public static Mirror Create(long address, String backupRoot, boolean useSwap) {
        BoxFileStreamConfig config = new BoxFileStreamConfig();
        if (backupRoot != null) {
            config.LocalRootPath = GlobalDatabaseConfig.FixRoot(backupRoot);
        }
        if (!useSwap) {
            config.SwapFileBuffer = 0;
        }
        config.ReadStreamCount = 0;
        config.FileIncSize = 1;
        return new Mirror(config, address);
    }

    public Mirror(DatabaseConfig config, long address) {
        // The layer name comes from the address through the config's default naming.
        this(config, DatabaseConfig.GetNameByAddrDefault(address));
    }

    public Mirror(DatabaseConfig config, String name) {
        this.flayer = FileLayer.open(config, name, null);
        this.config = config;
    }

    /**
     * Null or empty input returns without writing anything.
     */
    public void write(BoxData... data) {
        if (data == null || data.length == 0) {
            return;
        }
        CommitLog log = CommitLog.combine(BoxData.Convert(data));
        flayer.write(log);
    }

    public void write(long position, byte[] buffer, int offset, int count) {
        // This log is made without a socket.
        CommitLog log = new CommitLog(null);
        log.addWrite(position, count, buffer, offset);
        flayer.write(log);
    }

    @Override
    public void close() {
        flayer = Disposer.dispose(flayer);
        config = Disposer.dispose(config);
    }
}
