/*
 * Unchecked error; raise always throws it, and its generic return fits any return statement.
 */
package zalsaTix.bytecodes.exceptions;

public final class VersionConflict extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VersionConflict(String msg) {
        super(msg);
    }

    public static <T> T raise() {
        throw new VersionConflict("VersionConflict");
    }
}
