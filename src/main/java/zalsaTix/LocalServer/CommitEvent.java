/*
 * Callback that Box.commit wraps and passes to the transaction's commit.
 */
package zalsaTix.LocalServer;

public interface CommitEvent {

    void onCommit() throws RuntimeException;
}
