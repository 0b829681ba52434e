// Stand-in for the platform's distributed lock: here the lock is only shared within this process. A name is
// held by at most one DLock object at a time.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public String getName() {
        return name;
    }

    /** Takes the named lock without waiting; false when another DLock holds it. */
    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(name, this);
        return holder == null || holder == this;
    }

    /** Frees the named lock if this DLock holds it; otherwise does nothing. */
    public void unlock() {
        HOLDERS.remove(name, this);
    }
}
