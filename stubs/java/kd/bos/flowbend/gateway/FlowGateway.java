// Stand-in for the platform's flow gateway: the primary's share of traffic in percent (0..100),
// decided per call.
package kd.bos.flowbend.gateway;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class FlowGateway {

    private final AtomicInteger rate = new AtomicInteger(100);

    /** True for about rate percent of the calls. */
    public boolean isUsingPrimary() {
        return ThreadLocalRandom.current().nextInt(100) < rate.get();
    }

    public int currentRate() {
        return rate.get();
    }

    /** Sets the rate, clamped to 0..100; returns true when it changed. */
    public boolean resetRate(int newRate) {
        int clamped = Math.max(0, Math.min(100, newRate));
        return rate.getAndSet(clamped) != clamped;
    }
}
