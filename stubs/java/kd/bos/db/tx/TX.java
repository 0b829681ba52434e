// Stand-in for the platform's TX: a per-thread stack of in-memory transactions. There is no database here;
// a transaction only carries an id and commit listeners that fire when its handle is closed.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

public class TX {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private static final ThreadLocal<Deque<TXContext>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** The context returned when no transaction is active: id 0, listeners fire at once as committed. */
    private static final TXContext NO_TX = new TXContext(0L, "none", false);

    private TX() {
    }

    /** Starts a new transaction on top of this thread's stack. */
    public static TXHandle requiresNew(String name) {
        Deque<TXContext> stack = STACK.get();
        TXContext context = new TXContext(NEXT_ID.incrementAndGet(), name, true);
        stack.push(context);
        return new TXHandle(context, stack);
    }

    /** The innermost active transaction of this thread, or the id-0 context when there is none. */
    public static TXContext __getTXContext() {
        TXContext context = STACK.get().peek();
        return context == null ? NO_TX : context;
    }

    /** Adds the listener to the current transaction; with none active, onCommitted() is called at once. */
    public static void addCommitListener(CommitListener listener) {
        __getTXContext().addCommitListener(listener);
    }
}
