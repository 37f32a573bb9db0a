/*
 * Derives the swap buffer's stream name by appending .swp to the database name, so a database
 * named db gets db.swp.
 */
package zalsaTix.LocalServer.Replication;

public final class QBuffer {

    /**
     * The swap buffer file that holds a commit log while it is written to the database file.
     */
    public static String GetBufferName(String name) {
        return name + ".swp";
    }
}
