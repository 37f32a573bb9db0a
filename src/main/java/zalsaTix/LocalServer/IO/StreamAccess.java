/*
 * Access mode passed when a stream is created: read only or read-write.
 */
package zalsaTix.LocalServer.IO;

public enum StreamAccess {
    Read, ReadWrite
}
