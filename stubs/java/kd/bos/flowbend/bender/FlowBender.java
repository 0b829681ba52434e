// Stand-in for the platform's flow bender: steers traffic between a primary and a standby
// component through its gateway, dispatches events to handlers, runs scheduled tasks and keeps
// named attributes. There is a single node here, which is always master.
package kd.bos.flowbend.bender;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.flowbend.event.EventHandler;
import kd.bos.flowbend.gateway.FlowGateway;

public class FlowBender {
    private static final Logger logger = LoggerFactory.getLogger(FlowBender.class);

    private final String component;
    private final ComponentNames names;
    private final FlowGateway gateway = new FlowGateway();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<EventHandler<?>>> handlers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;

    public FlowBender(String component, ComponentNames names) {
        this.component = component;
        this.names = names;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "flowbend-" + component);
            thread.setDaemon(true);
            return thread;
        });
    }

    public <E extends FlowBendEvent> void registerEventHandler(Class<E> type, EventHandler<E> handler) {
        handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Calls the handlers registered for the event's class, in registration order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onEvent(FlowBendEvent event) {
        List<EventHandler<?>> list = handlers.get(event.getClass());
        if (list == null) {
            return;
        }
        for (EventHandler handler : list) {
            handler.handle(event, this);
        }
    }

    /** Runs task as master on a daemon thread; an exception is logged and the next run still happens. */
    public void scheduleWithFixedDelay(FlowBendTask task, long initialDelay, long delay, TimeUnit unit) {
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                task.run(this, true);
            } catch (Throwable t) {
                logger.warn("flowbend {} task failed", component, t);
            }
        }, initialDelay, delay, unit);
    }

    /** Stores value under name unless one is there; returns the stored value. */
    public Object setAttributeIfAbsent(String name, Object value) {
        Object existing = attributes.putIfAbsent(name, value);
        return existing != null ? existing : value;
    }

    /** Sets the primary's share (clamped to 0..100); returns true when it changed. */
    public synchronized boolean resetGateWayRate(int rate, String reason) {
        int old = gateway.currentRate();
        boolean changed = gateway.resetRate(rate);
        if (changed) {
            logger.info("flowbend {}: rate of primary {} (standby {}) {} -> {}, reason: {}", component,
                    names.primary(), names.standby(), old, gateway.currentRate(), reason);
        } else {
            logger.info("flowbend {}: rate stays {}, reason: {}", component, gateway.currentRate(), reason);
        }
        return changed;
    }

    public FlowGateway getGateWay() {
        return gateway;
    }
}
