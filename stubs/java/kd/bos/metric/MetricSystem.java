// Stand-in for the platform's metric registry: keeps registered gauges in a map by name.
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class MetricSystem {
    private static final Map<String, Gauger<?>> GAUGES = new ConcurrentHashMap<>();

    private MetricSystem() {
    }

    /**
     * Registers the gauge built by the supplier under name; a name already registered keeps its
     * first gauge.
     */
    public static <T> void gauge(String name, Supplier<Gauger<T>> supplier) {
        GAUGES.computeIfAbsent(name, key -> supplier.get());
    }
}
