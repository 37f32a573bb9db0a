/*
 * Page contract: load decodes the page, save produces its PendingWrite, and getLocation gives its
 * segment.
 */
package zalsaTix.bytecodes;

public interface StoredPage {

    void load(BoxReader stream);

    PendingWrite save(StorageContext db, ByteBufferStream stream);

    Segment getLocation();
}
