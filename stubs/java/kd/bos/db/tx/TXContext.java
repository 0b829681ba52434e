// Stand-in for the platform's TXContext: one transaction on a thread's transaction stack, with a unique id
// and the commit listeners added to it. A listener added after the transaction ended (or to the id-0
// "no transaction" context) is called at once with the outcome.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TXContext {

    private static final Logger LOG = LoggerFactory.getLogger(TXContext.class);

    private enum State { ACTIVE, COMMITTED, ROLLEDBACK }

    private final long id;
    private final String name;
    private final List<CommitListener> listeners = new ArrayList<>();
    private State state;

    TXContext(long id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.state = active ? State.ACTIVE : State.COMMITTED;
    }

    public long id() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void addCommitListener(CommitListener listener) {
        State now;
        synchronized (this) {
            now = state;
            if (now == State.ACTIVE) {
                listeners.add(listener);
                return;
            }
        }
        notifyListener(listener, now == State.COMMITTED);
    }

    /** Ends the transaction and tells every listener the outcome; a second call does nothing. */
    void end(boolean committed) {
        List<CommitListener> toNotify;
        synchronized (this) {
            if (state != State.ACTIVE) {
                return;
            }
            state = committed ? State.COMMITTED : State.ROLLEDBACK;
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (CommitListener listener : toNotify) {
            notifyListener(listener, committed);
        }
    }

    private void notifyListener(CommitListener listener, boolean committed) {
        try {
            if (committed) {
                listener.onCommitted();
            } else {
                listener.onRollbacked();
            }
        } catch (RuntimeException e) {
            LOG.warn("commit listener of transaction {} ({}) failed", id, name, e);
        }
    }

    @Override
    public String toString() {
        return "TXContext[id=" + id + ", name=" + name + ", state=" + state + "]";
    }
}
