/*
 * Supplies file-backed streams for a database config: each stream path is prefixed with
 * LocalRootPath, the file is created if absent, and a BStream wraps it in a RandomAccessFile. Root
 * stores a normalized static RootPath, which each new instance copies into LocalRootPath, so Root
 * must run before a config is built to affect it. When SingleProcess is set, writable streams take
 * an exclusive lock on one byte near Long.MAX_VALUE, so a second writer on the same file fails to
 * open. Reads and writes seek and then transfer, the write bracket and Flush do nothing, and
 * DoFlush syncs a file to the device.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Errors;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class BoxFileStreamConfig extends DatabaseConfig {

    public static String RootPath = "";

    /**
     * Null or blank paths come back unchanged and leave RootPath as it was; any other path is
     * normalized by FixRoot before it is stored and returned.
     */
    public static String Root(String path) {
        if (path == null || path.trim().length() == 0) {
            return path;
        }
        path = GlobalDatabaseConfig.FixRoot(path);
        BoxFileStreamConfig.RootPath = path;
        return path;
    }

    /**
     * Copied once at construction, so a later Root call does not change configs that already
     * exist.
     */
    public String LocalRootPath = RootPath;

    /**
     * Lock writable files so that only one process can open them
     */
    public static boolean SingleProcess = true;

    public BoxFileStreamConfig() {
        CacheLength = mb(256);
        FileIncSize = (int) mb(2);
        ReadStreamCount = 4;
    }

    protected static final class BStream implements IBStream {

        RandomAccessFile rFile;
        private boolean isw = false;

        /**
         * Any access value other than Read or ReadWrite leaves the mode empty, which
         * RandomAccessFile rejects with IllegalArgumentException.
         */
        public BStream(File f, StreamAccess access) {
            String s = "";
            if (access == StreamAccess.Read) {
                s = "r";
                isw = false;
            } else if (access == StreamAccess.ReadWrite) {
                s = "rw";
                isw = true;
            }
            try {
                rFile = new RandomAccessFile(f, s);
                // Only writable opens take the lock, so readers never conflict with each other or
                // with the writer.
                if (SingleProcess && access != StreamAccess.Read) {
                    // one byte far past the data serves as the process lock
                    FileLock fl = rFile.getChannel().tryLock(Long.MAX_VALUE - 4, 1, false);
                    if (fl == null) {
                        rFile.close();
                        rFile = null;
                        throw new OverlappingFileLockException();
                    }
                }
            } catch (Throwable e) {
                // Every failure, including the lock failure, hands rFile to Disposer.dispose and
                // stores the result before the original error is rethrown.
                rFile = Disposer.dispose(rFile);
                Errors.rethrow(e);
            }
        }

        @Override
        public void Dispose() {
            try {
                // Closing the file also closes its channel, which releases the process lock taken
                // in the constructor.
                rFile.close();
                rFile = null;
            } catch (IOException e) {
                Errors.rethrow(e);
            }
        }

        /**
         * BeginWrite, EndWrite and Flush are empty here; bytes reach the device only through
         * DoFlush.
         */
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
            try {
                return rFile.length();
            } catch (IOException e) {
                return Errors.rethrow(e);
            }
        }

        @Override
        public void SetLength(long value) {
            try {
                rFile.setLength(value);
            } catch (IOException e) {
                Errors.rethrow(e);
            }
        }

        /**
         * Like RandomAccessFile.read, this can return fewer than count bytes, or -1 at end of
         * file.
         */
        @Override
        public int Read(long position, byte[] buffer, int offset, int count) {
            try {
                rFile.seek(position);
                return rFile.read(buffer, offset, count);
            } catch (IOException e) {
                return Errors.rethrow(e);
            }
        }

        /**
         * A write past the current end extends the file.
         */
        @Override
        public void Write(long position, byte[] buffer, int offset, int count) {
            try {
                rFile.seek(position);
                rFile.write(buffer, offset, count);
            } catch (IOException e) {
                Errors.rethrow(e);
            }
        }

        public RandomAccessFile GetRandomAccessFile() {
            return rFile;
        }
    }

    /**
     * The path is appended to LocalRootPath with no separator, so the root must end with one; for
     * example, "/data/" and "a.box" give "/data/a.box". A missing file is created empty even for
     * Read access.
     */
    @Override
    public IBStream CreateStream(String path, StreamAccess access) throws RuntimeException {
        try {
            path = LocalRootPath + path;
            File f = new File(path);
            if (!f.exists()) {
                f.createNewFile();
            }
            return new BStream(f, access);
        } catch (Throwable e) {
            return Errors.rethrow(e);
        }
    }

    @Override
    public boolean ExistsStream(String path) {
        path = LocalRootPath + path;
        File f = new File(path);
        return f.exists();
    }

    /**
     * Syncing the descriptor forces every byte written so far to the storage device before
     * returning.
     */
    protected void DoFlush(RandomAccessFile file) throws RuntimeException {
        try {
            file.getFD().sync();
        } catch (Throwable e) {
            Errors.rethrow(e);
        }
    }
}
