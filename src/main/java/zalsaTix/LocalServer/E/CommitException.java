/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package zalsaTix.LocalServer.E;

public final class CommitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommitException(String msg) {
        super(msg);
    }
}
