// Stand-in for the platform's RequestTimeoutContext: a per-thread holder of the current request's timeout
// (a long), kept in a plain ThreadLocal.
package kd.bos.context;

public class RequestTimeoutContext {

    private static final ThreadLocal<RequestTimeoutContext> CURRENT = new ThreadLocal<>();

    private final long timeout;

    public RequestTimeoutContext(long timeout) {
        this.timeout = timeout;
    }

    /** The current thread's timeout context, or null. */
    public static RequestTimeoutContext get() {
        return CURRENT.get();
    }

    /** Makes the given context current for this thread; null clears it. */
    public static void set(RequestTimeoutContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }
}
