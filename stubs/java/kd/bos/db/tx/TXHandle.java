// Stand-in for the platform's TXHandle: the handle of a transaction started by TX.requiresNew. close() ends
// it (commit, or rollback when markRollback() was called), fires its listeners and pops it off the stack.
package kd.bos.db.tx;

import java.util.Deque;

public class TXHandle implements AutoCloseable {

    private final TXContext context;
    private final Deque<TXContext> stack;
    private volatile boolean rollback;
    private boolean closed;

    TXHandle(TXContext context, Deque<TXContext> stack) {
        this.context = context;
        this.stack = stack;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Pop first so listeners run outside this transaction.
        stack.removeFirstOccurrence(context);
        context.end(!rollback);
    }
}
