/*
 * Supplies placeholder streams that store nothing: CreateStream returns a zero-length
 * EmptyIBStream that drops writes and throws on reads. The only state kept is length, which
 * SetLength on any stream writes into the shared config field. ExistsStream always reports false.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;

public class CacheStreamConfig extends DatabaseConfig {

    /**
     * Last value passed to SetLength on any stream from this config; the streams never read it
     * back.
     */
    public long length;

    public CacheStreamConfig() {
        ReadStreamCount = 1;
        SwapFileBuffer = 1;
        CacheLength = Long.MAX_VALUE - 1024;
        FileIncSize = 1;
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
        return new EmptyIBStream(0, this);
    }

    protected static final class EmptyIBStream
            implements
            IBStream {

        /**
         * A null config, as ReadonlyStreamConfig passes, turns SetLength into a no-op.
         */
        public EmptyIBStream(long _len, CacheStreamConfig _config) {
            len = _len;
            config = _config;
        }

        final long len;
        final CacheStreamConfig config;

        /**
         * Stays at the value given to the constructor; SetLength does not change it.
         */
        @Override
        public long Length() {
            return len;
        }

        @Override
        public void BeginWrite(long appID, int maxLen) {
        }

        @Override
        public void Dispose() {
        }

        @Override
        public void EndWrite() {
        }

        @Override
        public void Flush() {
        }

        @Override
        public void SetLength(long value) {
            if (config != null) {
                config.length = value;
            }
        }

        @Override
        public void Write(long position, byte[] buffer, int offset, int count) {

        }

        /**
         * Every read throws, so these streams must never be read from.
         */
        @Override
        public int Read(long position, byte[] buffer, int offset, int count) {
            throw new RuntimeException();
        }
    }
}
