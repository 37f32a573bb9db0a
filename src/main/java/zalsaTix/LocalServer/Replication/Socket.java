/*
 * Immutable triple of a UUID and two long addresses. The constructor is private, so instances come
 * only from Create or Empty. toString shows them as id source->dest, and CommitLog writes and
 * parses the three fields in that order.
 */
package zalsaTix.LocalServer.Replication;

import java.util.UUID;

/**
 * Who committed: the box's id, the database it belongs to and the address it writes to.
 */
public final class Socket {

    public final UUID ID;
    public final long SourceAddress;
    public final long DestAddress;

    private Socket(UUID id, long source, long dest) {
        ID = id;
        SourceAddress = source;
        DestAddress = dest;
    }

    public static Socket Create(UUID id, long sourceAddress, long destAddress) {
        return new Socket(id, sourceAddress, destAddress);
    }

    /**
     * Each call builds a new instance, so compare the fields rather than the reference.
     */
    public static Socket Empty() {
        return new Socket(new UUID(0, 0), 0, 0);
    }

    @Override
    public String toString() {
        return ID + " " + SourceAddress + "->" + DestAddress;
    }
}
