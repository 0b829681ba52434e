package kd.bos.mq.broadcast;

import java.io.Serializable;

import kd.bos.instance.Instance;

/**
 * A broadcast call: the static method className.method(params), sent by the instance it was made
 * on.
 */
public class BroadcastItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String instanceId = Instance.getInstanceId();

    private String className;

    private String method;

    private Object[] params;

    private boolean broadcastContainSelf;

    public String getInstanceId() {
        return instanceId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public boolean isBroadcastContainSelf() {
        return broadcastContainSelf;
    }

    public void setBroadcastContainSelf(boolean broadcastContainSelf) {
        this.broadcastContainSelf = broadcastContainSelf;
    }
}
