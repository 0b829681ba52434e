// Stand-in for the platform's pigeon context helper: makes a request context for an account current.
package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;

public final class PigeonRequestContextUtil {

    private PigeonRequestContextUtil() {
    }

    /** Creates a new context for the account, makes it current and returns it. */
    public static RequestContext createDbRequestContext(String tenantId, String accountId) {
        return create(tenantId, accountId);
    }

    /** Same as createDbRequestContext; the platform uses it before remote calls. */
    public static RequestContext createRpcRequestContext(String tenantId, String accountId) {
        return create(tenantId, accountId);
    }

    public static void set(RequestContext requestContext) {
        RequestContext.set(requestContext);
    }

    private static RequestContext create(String tenantId, String accountId) {
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return rc;
    }
}
