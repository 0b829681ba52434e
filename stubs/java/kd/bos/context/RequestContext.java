// Stand-in for the platform's RequestContext: the per-thread request context (tenant, account, user agent,
// trace id). The current context lives in a plain ThreadLocal.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userAgent;
    private String traceId;

    /** The current thread's context, or null. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes the given context current for this thread; null clears it. */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /**
     * Makes a new, empty context current for this thread and returns it. The only caller passes true;
     * the flag's meaning is not visible from it, so this stand-in does not use it.
     */
    public static RequestContext create(boolean flag) {
        RequestContext context = new RequestContext();
        set(context);
        return context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String toString() {
        return "RequestContext[tenantId=" + tenantId + ", accountId=" + accountId + ", userAgent=" + userAgent
                + ", traceId=" + traceId + "]";
    }
}
