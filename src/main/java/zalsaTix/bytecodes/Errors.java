/*
 * fail, failWith and unexpected throw IllegalStateException, raise throws a plain
 * RuntimeException, and notSupported throws UnsupportedOperationException. None of them ever
 * returns.
 */
package zalsaTix.bytecodes;

/**
 * Raises the engine's failures. Every method throws; the generic return lets a caller write
 * {@code return Errors.fail();} in any method.
 */
public final class Errors {

    public static <T> T fail() {
        throw new IllegalStateException("internal check failed");
    }

    public static <T> T failWith(String msg) {
        throw new IllegalStateException(msg);
    }

    public static <T> T raise(String msg) {
        throw new RuntimeException(msg);
    }

    /**
     * Unchecked exceptions and errors pass through unwrapped. Only a checked throwable is wrapped,
     * with the original as its cause, so callers need not declare it.
     */
    public static <T> T rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }

    public static <T> T unexpected() {
        throw new IllegalStateException("unexpected");
    }

    public static <T> T notSupported() {
        throw new UnsupportedOperationException();
    }
}
