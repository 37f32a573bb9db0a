/*
 * Holds one Member table row as public fields; the storage and replication tests store it keyed by
 * ID.
 */
package zalsaTix;

/**
 * The row the storage, index and replication tests write.
 */
public class Member {
    public long ID;
    public String Name;
    public String Team;
    public String Note;
    public long Version;

    public Member() {
    }

    public Member(long id, String name) {
        ID = id;
        Name = name;
    }
}
