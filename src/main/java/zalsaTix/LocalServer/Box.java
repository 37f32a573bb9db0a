/*
 * Wraps one DbTransaction and caches the source and destination addresses from its storage socket.
 * bind and d create Binders that route row operations back to this box as a LocalBox. commit
 * forwards to the transaction, optionally with a callback, and select and selectCount parse a
 * query, bind its arguments and iterate over the transaction.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.QueryModel;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Executable;
import zalsaTix.bytecodes.RecordIterable;
import zalsaTix.bytecodes.RecordIterator;
import zalsaTix.bytecodes.ResultIterables;
import zalsaTix.bytecodes.DbTransaction;

import java.io.Closeable;

/**
 * Holds one DbTransaction. close swaps boxImpl for what Disposer.release returns and drops
 * the server reference.
 */
public abstract class Box implements Closeable {

    final long localAddress;
    final long destAddress;
    protected DbTransaction boxImpl;
    protected LocalDatabaseServer server;

    protected Box(LocalDatabaseServer s, DbTransaction b) {
        Socket socket = b.getStorage().socket;
        this.localAddress = socket.SourceAddress;
        this.destAddress = socket.DestAddress;
        this.boxImpl = b;
        this.server = s;
    }

    final public long localAddress() {
        return this.localAddress;
    }

    final public long destAddress() {
        return this.destAddress;
    }

    final public Binder d(String tName) {
        return bind(tName);
    }


    /**
     * to bind a table
     *
     * @param tName table name
     * @return Binder instance
     */
    final public Binder bind(String tName) {
        // Every bind variant casts this box to LocalBox, so a Box subclass that is not a LocalBox
        // fails here with ClassCastException.
        return new Binder((LocalBox) this, tName, FNoneObject.Value);
    }

    final public Binder d(String tName, Object pk) {
        return this.bind(tName, pk);
    }


    final public Binder bind(String tName, Object pk) {
        return new Binder(GetBoxModifier(), tName, pk);
    }

    final public Binder d(String tName, Object... pks
    ) {
        return this.bind(tName, pks);
    }

    /**
     * A null or empty key list gives the no-key marker, under which Binder.update uses the row
     * itself as the key. One key is passed unwrapped, and two or more become one composite array
     * key.
     */
    final public Binder bind(String tName, Object... pks) {
        if (pks == null || pks.length == 0) {
            return new Binder(GetBoxModifier(), tName, FNoneObject.Value);
        }
        if (pks.length == 1) {
            return new Binder(GetBoxModifier(), tName, pks[0]);
        }
        return new Binder(GetBoxModifier(), tName, pks);
    }

    private LocalBox GetBoxModifier() {
        return (LocalBox) this;
    }

    public void close() {
        boxImpl = Disposer.release(boxImpl);
        server = null;
    }
    
    /**
     * This flag is set while a commit callback runs. A commit called from inside onCommit on the
     * same box then returns OK without reaching the transaction, and finally clears the flag even
     * if the callback throws.
     */
    boolean commitEventRunning = false;

    public final CommitResult commit(CommitEvent commitEvent) {
    	if(commitEventRunning){
    		return CommitResult.OK;
    	}
    	// A null event sends a null Executable to the transaction.
    	return boxImpl.commit(commitEvent ==  null ? null : new Executable(){

			@Override
			public void Exe() {
          	  commitEventRunning = true;
                try {
              	  commitEvent.onCommit();
                } finally {
              	  commitEventRunning = false;
                }
			}
    	});
    }

    public final CommitResult commit() {
        return commit(null);
    }

    public final long newId() {
        return this.newId(0, 1);
    }

    public final long newId(int table, long seed) throws RuntimeException {
        // The table number is narrowed to short, so only -32768 to 32767 pass through unchanged.
        return boxImpl.nextValue((short) table, seed);
    }

    public final long selectCount(String QL, Object... args) throws RuntimeException {
        // Arguments are bound with Object.class as the target type. The query is then iterated
        // with timeout 0 and without case sensitivity.
        QueryModel.Statement statement = QueryParser.parse(QL,boxImpl);
        statement = QueryParser.bind(Object.class, statement, args);
        RecordIterable select = boxImpl.iterate(statement, 0L, false);
        long count= 0;
        RecordIterator en = select.iterator2();
        while(en.hasNext()){
        	count++;
        }
        return count;
    }

    public final Iterable<Local> select(String QL, Object... args) throws RuntimeException {
        return this.select(Local.class, QL, args);
    }

    /**
     * A leading "*" asks for a timed iteration and "!" for a case-sensitive one, in either order.
     * For example, "!*from T" drops two characters and sets both, while "*from T" drops one.
     */
    public final <V> Iterable<V> select(Class<V> cls, String QL, Object... args) throws RuntimeException {
        // a leading '*' and/or '!' prefix selects the query mode
        boolean async = (QL.charAt(0) == '*' || QL.charAt(1) == '*');
        boolean caseSen = (QL.charAt(0) == '!' || QL.charAt(1) == '!');
        if (async && caseSen) {
            QL = QL.substring(2);
        } else if (async || caseSen) {
            QL = QL.substring(1);
        }
        QueryModel.Statement p = QueryParser.parse(QL,boxImpl);
        long timeout = 0;
        if (async) {
            // Integer division sets the timeout: a CacheLength of 1000 with CacheLength2Block 10
            // gives 100. Without "*" the timeout stays 0.
            timeout = boxImpl.getContext().getConfig().CacheLength / GlobalDatabaseConfig.C.CacheLength2Block;
        }
        p = QueryParser.bind(cls, p, args);
        return ResultIterables.wrap(boxImpl.iterate(p, timeout, caseSen));
    }

}
