// Stand-in for the platform's ID service: hands out unique, increasing long ids within this process
// (the start time in milliseconds shifted left 16 bits, then counted up).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 16);

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return last.incrementAndGet();
    }
}
