// Stand-in for the platform's AppGroup: keeps the registered AppGroupListeners; fireGroupChanged() lets
// tests announce a change of the app grouping.
package kd.bos.instance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppGroup {

    private static final Logger LOG = LoggerFactory.getLogger(AppGroup.class);

    private static final List<AppGroupListener> LISTENERS = new CopyOnWriteArrayList<>();

    private AppGroup() {
    }

    public static void registGroupListener(AppGroupListener listener) {
        LISTENERS.add(listener);
    }

    /** Stand-in member: calls onAppGroupChanged() on every registered listener, in registration order. */
    public static void fireGroupChanged() {
        for (AppGroupListener listener : LISTENERS) {
            try {
                listener.onAppGroupChanged();
            } catch (RuntimeException e) {
                LOG.warn("app group listener failed", e);
            }
        }
    }
}
