/*
 * Checks IBStream first, then Disposable, then Closeable, so an object of several kinds is closed
 * once, by the first match; any other object, including null, is left alone.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

import java.io.Closeable;

/**
 * Closes a stream, disposable or closeable and returns null, so a field can be cleared in the same
 * statement.
 */
public final class Disposer {

    public static <T> T dispose(Object o) {
        try {
            if (o instanceof IBStream) {
                ((IBStream) o).Dispose();
            } else if (o instanceof Disposable) {
                ((Disposable) o).close();
            } else if (o instanceof Closeable) {
                ((Closeable) o).close();
            }
        } catch (Throwable e) {
            // Checked exceptions from Closeable.close come out wrapped in RuntimeException;
            // unchecked exceptions and errors propagate unchanged.
            Errors.rethrow(e);
        }
        return null;
    }

    /**
     * Behaves exactly like dispose.
     */
    public static <T> T release(Object o) {
        return dispose(o);
    }
}
