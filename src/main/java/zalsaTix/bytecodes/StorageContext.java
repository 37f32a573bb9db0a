package zalsaTix.bytecodes;

/**
 * What a page is saved for: the storage that takes its writes.
 */
public interface StorageContext {
}
