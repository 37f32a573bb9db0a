package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

// Runs wrapped tasks one at a time, in the order they were wrapped.
public final class TurnSequencer {

    private volatile int turn = 1;
    private volatile int ticket = 0;
    private final Object lock = new Object();

    public Task<CommitResult> ordered(final Task<CommitResult> task) {
        // The ticket is fixed when the task is wrapped, so tasks run in wrap order. A wrapped task
        // that is never called blocks every later one.
        final int myTicket = ++ticket;
        return new Task<CommitResult>() {
            public CommitResult runInTurn() {
                synchronized (lock) {
                    while (myTicket != turn) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Errors.rethrow(e);
                        }
                    }
                    // Runs under the lock, so no two wrapped tasks overlap.
                    CommitResult rtv = task.call();
                    turn++;
                    lock.notifyAll();
                    return rtv;
                }
            }

            @Override
            public CommitResult call() {
                return runInTurn();
            }
        };
    }
}
