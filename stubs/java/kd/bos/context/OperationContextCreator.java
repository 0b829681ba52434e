// Stand-in for the platform's OperationContextCreator: makes sure the current thread has a RequestContext,
// creating one with user agent "MQ" when there is none.
package kd.bos.context;

public class OperationContextCreator {

    private OperationContextCreator() {
    }

    public static RequestContext getOrCreateForMq() {
        RequestContext context = RequestContext.get();
        if (context == null) {
            context = RequestContext.create(true);
            context.setUserAgent("MQ");
        }
        return context;
    }
}
