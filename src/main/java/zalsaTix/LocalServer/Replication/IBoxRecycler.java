/*
 * Callback interface that is given each commit's socket and serialized log bytes.
 */
package zalsaTix.LocalServer.Replication;

/**
 * Receives the log of every commit, in commit order.
 */
public interface IBoxRecycler {

    void onReceived(Socket socket, BoxData data);
}
