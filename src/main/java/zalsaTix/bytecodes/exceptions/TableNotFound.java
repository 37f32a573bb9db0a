/*
 * Unchecked error whose message names the missing table; raise always throws, fitting any return
 * type.
 */
package zalsaTix.bytecodes.exceptions;

public final class TableNotFound extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TableNotFound(String msg) {
        super(msg);
    }

    public static <T> T raise(String table) {
        throw new TableNotFound("TableNotFound " + table);
    }
}
