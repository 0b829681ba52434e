// Stand-in for the platform's tracer: starts a span that times a block of code.
package kd.bos.trace;

public final class Tracer {

    private Tracer() {
    }

    /** The boolean (whether the platform records the span) does not matter here. */
    public static TraceSpan create(String type, String name, boolean record) {
        return new TraceSpan(type, name);
    }
}
