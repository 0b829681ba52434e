// Stand-in for the platform's Elector: a leader election with this single process as the only candidate.
// start() makes it master (again); loseMaster() lets tests simulate losing it.
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Elector {

    private static final Logger LOG = LoggerFactory.getLogger(Elector.class);

    private final String name;
    private final List<ElectorListener> listeners = new ArrayList<>();
    private boolean master;

    Elector(String name) {
        this.name = name;
    }

    /** Adds a listener; if this node is already master, the listener is told at once. */
    public void registerListener(ElectorListener listener) {
        boolean isMaster;
        synchronized (this) {
            listeners.add(listener);
            isMaster = master;
        }
        if (isMaster) {
            notify(listener, true);
        }
    }

    /** This single node wins the election; listeners are told only when it was not master yet. */
    public void start() {
        List<ElectorListener> toNotify;
        synchronized (this) {
            if (master) {
                return;
            }
            master = true;
            toNotify = List.copyOf(listeners);
        }
        toNotify.forEach(l -> notify(l, true));
    }

    /** Stand-in member: simulates losing the master role; listeners are told if it was master. */
    public void loseMaster() {
        List<ElectorListener> toNotify;
        synchronized (this) {
            if (!master) {
                return;
            }
            master = false;
            toNotify = List.copyOf(listeners);
        }
        toNotify.forEach(l -> notify(l, false));
    }

    private void notify(ElectorListener listener, boolean becameMaster) {
        try {
            if (becameMaster) {
                listener.notifyMaster();
            } else {
                listener.notifyLostMaster();
            }
        } catch (RuntimeException e) {
            LOG.warn("elector {} listener failed", name, e);
        }
    }
}
