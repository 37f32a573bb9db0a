/*
 * An immutable pair of id and length, built only through of. hasSameLocation is true when both
 * fields match and false for null.
 */
package zalsaTix.bytecodes;

/**
 * Where a row's bytes are: its file position (the id) and length.
 */
public final class StoredRecord {

    public final long id;
    public final int length;

    private StoredRecord(long id, int length) {
        this.id = id;
        this.length = length;
    }

    public static StoredRecord of(long id, int length) {
        return new StoredRecord(id, length);
    }

    public boolean hasSameLocation(StoredRecord o) {
        return o != null && id == o.id && length == o.length;
    }
}
