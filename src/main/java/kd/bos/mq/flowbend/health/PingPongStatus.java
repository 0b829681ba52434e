/*
 * Holds ping and pong counters for the primary and the standby queue, plus named event locks that
 * make checkMQHealthStatus skip its decisions. Each side has its own State with its own lock, so
 * primary and standby updates do not wait on each other. A ping raises a miss count that turns a
 * side unhealthy once it passes the threshold. A pong clears that count and adds a round-trip
 * sample. The health checker reads averages, snapshots and cooldown times from here.
 */
package kd.bos.mq.flowbend.health;

import java.io.Serializable;
import java.util.Set;

import kd.bos.xdb.util.ConcurrentHashSet;

/**
 * there is no trigger action in this class, only set/get values,
 * to avoid wrong/dead lock
 */
public final class PingPongStatus implements Serializable {
    /**
     * Number of consecutive unanswered pings tolerated; the next one marks the side unhealthy.
     */
    private final int failThreshold;

    /**
     * Concurrent set, so handlers on other threads can lock and unlock; duplicate names collapse,
     * so one unlock frees a name that was locked twice.
     */
    private Set<String> eventLockSet = new ConcurrentHashSet<>();
    public void eventLock(String lockName) {
        eventLockSet.add(lockName);
    }
    public void eventUnLock(String lockName) {
        eventLockSet.remove(lockName);
    }

    public boolean hasEventLock() {
        return !eventLockSet.isEmpty();
    }

    static final class State implements Serializable {
        // the ping count
        long pingCount = 0;

        // the pong count
        long pongCount = 0;

        // sample size
        long sampleCount = 0;
        // sum for mills time used
        long totalMills = 0;

        // how many ping not reset by pong
        int missing = 0;

        /**
         * Starts true, so a side counts as healthy until it misses more pings than the threshold.
         */
        boolean healthy = true;

        long lastUnhealthyCheckTime = 0L;
        /**
         * Snapshot of healthy taken by updateLastHealthStatus; the checker compares it with the
         * current state to spot recovery.
         */
        boolean lastHealthStatus = true;
    }

    final State primary;
    final State backup;

    public PingPongStatus(int failThreshold) {
        this.failThreshold = failThreshold;
        this.primary = new State();
        this.backup = new State();
    }

    public void ping(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            s.pingCount++;
            s.missing++;
            // Example with threshold 3: the fourth ping without a pong raises missing to 4 and
            // marks the side unhealthy.
            if (s.missing > failThreshold)
                s.healthy = false;
        }
    }

    public void pong(boolean isPrimary, long rttMillis) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            s.pongCount++;
            s.sampleCount++;
            s.totalMills += rttMillis;
            s.missing = 0;
            s.healthy = true;
        }
    }

    public boolean healthy(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            return s.healthy;
        }
    }

    public void updateLastHealthStatus(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            s.lastHealthStatus = s.healthy;
        }
    }

    public boolean getLastHealthStatus(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            return s.lastHealthStatus;
        }
    }

    public long avgMs(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            // Integer average: 250 ms over 3 samples gives 83, and no samples gives 0.
            return s.sampleCount == 0 ? 0 : s.totalMills / s.sampleCount;
        }
    }

    public long avgMsSampleCount(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            return s.sampleCount;
        }
    }

    public void resetAvg(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            s.totalMills = 0;
            s.sampleCount = 0;
        }
    }

    public long getUnhealthyCheckTime(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            return s.lastUnhealthyCheckTime;
        }
    }

    public void updateUnhealthyCheckTime(boolean isPrimary) {
        State s = isPrimary ? primary : backup;
        synchronized (s) {
            s.lastUnhealthyCheckTime = System.currentTimeMillis();
        }
    }
}
