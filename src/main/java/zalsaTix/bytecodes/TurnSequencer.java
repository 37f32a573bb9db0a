package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

import java.util.concurrent.atomic.AtomicInteger;

// Runs wrapped tasks one at a time, in the order they were wrapped.
public final class TurnSequencer {

    private volatile int turn = 1;
    private final AtomicInteger ticket = new AtomicInteger();
    private final Object lock = new Object();

    public Task<CommitResult> ordered(final Task<CommitResult> task) {
        // The ticket is fixed when the task is wrapped, so tasks run in wrap order. A wrapped task
        // that is never called blocks every later one.
        final int myTicket = ticket.incrementAndGet();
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
                    // Runs under the lock, so no two wrapped tasks overlap. A task that throws
                    // still gives the turn on.
                    try {
                        return task.call();
                    } finally {
                        turn++;
                        lock.notifyAll();
                    }
                }
            }

            @Override
            public CommitResult call() {
                return runInTurn();
            }
        };
    }
}
