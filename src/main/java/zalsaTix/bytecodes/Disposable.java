/*
 * Minimal close contract, which Disposer checks before java.io.Closeable.
 */
package zalsaTix.bytecodes;

public interface Disposable {

    void close();
}
