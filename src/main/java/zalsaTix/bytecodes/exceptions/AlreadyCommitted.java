/*
 * Unchecked error; raise always throws, and its generic return lets a call stand in any return
 * statement.
 */
package zalsaTix.bytecodes.exceptions;

public final class AlreadyCommitted extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlreadyCommitted(String msg) {
        super(msg);
    }

    public static <T> T raise() {
        throw new AlreadyCommitted("AlreadyCommitted");
    }
}
