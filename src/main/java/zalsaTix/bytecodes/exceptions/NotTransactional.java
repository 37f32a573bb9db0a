/*
 * Unchecked error; raise always throws it with a fixed message, and its generic result fits any
 * return.
 */
package zalsaTix.bytecodes.exceptions;

public final class NotTransactional extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotTransactional(String msg) {
        super(msg);
    }

    public static <T> T raise() {
        throw new NotTransactional("NotTransactional");
    }
}
