/*
 * Returns the database name unchanged, unlike the swap and auxiliary names, which add a suffix.
 */
package zalsaTix.bytecodes;

public final class DatabaseFileName {

    /**
     * The database file takes the name as given.
     */
    public static String of(String name) {
        return name;
    }
}
