/*
 * Adds receive and flush callbacks, each passed the Socket involved.
 */
package zalsaTix.LocalServer.Replication;

public interface IBoxRecycler2 extends IBoxRecycler {

    void onReceiving(Socket socket);

    void onFlushed(Socket socket);
}
