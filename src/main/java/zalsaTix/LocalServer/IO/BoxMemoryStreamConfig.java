/*
 * Keeps database streams in memory: the first path given to CreateStream is bound to this config's
 * own byte array, and each other path gets its own child config kept in dict. All BStream objects
 * of one config share that array, and SetLength only grows it or resets it to empty. Reads and
 * writes copy straight between caller arrays and the buffer, at positions below Integer.MAX_VALUE.
 * getBuffer returns the live array, so it shows the current contents.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.bytecodes.Errors;
import java.util.HashMap;

public class BoxMemoryStreamConfig extends DatabaseConfig {

    /**
     * Shared by every BStream of this config and replaced by a larger array on growth, so an array
     * taken earlier from getBuffer goes stale after a grow.
     */
    private byte[] buffer;
    /**
     * Path bound to buffer, set by the first CreateStream call.
     */
    private String spath;

    private final class BStream implements IBStream {

        public BStream() {
        }

        @Override
        public void Dispose() {
        }

        @Override
        public void BeginWrite(long appID, int maxLen) {
        }

        @Override
        public void EndWrite() {
        }

        @Override
        public void Flush() {
        }

        @Override
        public long Length() {
            return buffer.length;
        }

        /**
         * Never shrinks except to zero. For example, with 100 bytes, a length of 40 keeps all 100
         * bytes, 0 gives an empty array, and 200 copies the 100 bytes into a new 200-byte array.
         */
        @Override
        public void SetLength(long value) {
            if (value >= Integer.MAX_VALUE) {
                Errors.raise(Long.toString(value));
                return;
            }
            if (value == 0) {
                buffer = new byte[0];
            }
            if (value > buffer.length) {
                byte[] bs = new byte[(int) value];
                System.arraycopy(buffer, 0, bs, 0, buffer.length);
                buffer = bs;
            }
        }

        /**
         * Positions at or above Integer.MAX_VALUE are sent to Errors.raise before the narrowing
         * cast.
         */
        private int Position(long position) {
            if (position >= Integer.MAX_VALUE) {
                Errors.raise(Long.toString(position));
            }
            return (int) position;
        }

        @Override
        public int Read(long position, byte[] rbuffer, int offset, int count) {
            // Always reports count bytes read; a range past the buffer's end throws
            // ArrayIndexOutOfBoundsException rather than returning a short read.
            System.arraycopy(buffer, Position(position), rbuffer, offset, count);
            return count;
        }

        @Override
        public void Write(long position, byte[] wbuffer, int offset, int count) {
            // Does not grow the buffer, so SetLength must first reach position plus count.
            System.arraycopy(wbuffer, offset, buffer, Position(position), count);
        }
    }

    /**
     * Child configs, one per path other than spath.
     */
    private HashMap<String, BoxMemoryStreamConfig> dict = new HashMap<String, BoxMemoryStreamConfig>();

    public BoxMemoryStreamConfig(byte[] bs) {
        buffer = bs;
        FileIncSize = (int) mb(10);
        this.SwapFileBuffer = 1;
    }

    public BoxMemoryStreamConfig() {
        this(new byte[0]);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    @Override
    public IBStream CreateStream(String path, StreamAccess access) {
        if (this.GetSwapType() != SwapType.None) {
            return Errors.raise("SwapType.None");
        }
        if (spath == null) {
            spath = path;
        }
        if (spath.equals(path)) {
            return new BStream();
        }
        BoxMemoryStreamConfig config = dict.get(path);
        if (config == null) {
            config = new BoxMemoryStreamConfig();
            dict.put(path, config);
        }
        return config.CreateStream(path, access);
    }

    /**
     * True only for paths that CreateStream has already handled.
     */
    @Override
    public boolean ExistsStream(String path) {
        if (path.equals(spath) || dict.containsKey(path)) {
            return true;
        }
        return false;
    }

    @Override
    public SwapType GetSwapType() {
        return SwapType.None;
    }
}
