// Stand-in for the platform's thread life-cycle hooks: counts nested start/end per thread and
// clears the thread's request context when the outermost end is reached.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private ThreadLifeCycleManager() {
    }

    public static void start() {
        DEPTH.get()[0]++;
    }

    public static void end() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0 && --depth[0] == 0) {
            RequestContext.set(null);
            DEPTH.remove();
        }
    }
}
