/*
 * Publishers build one per publish and MessageSerde encodes it to the bytes sent. Consumers decode
 * it back, run the body under the stored request context, and route it to a worker by its
 * partition. Apart from the body and context, every field is set through its setter after
 * construction.
 */
package kd.bos.mq.support;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * What travels through the broker: the published body with the publisher's request context and
 * the routing and transaction data the publishers set.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object body;

    /**
     * AbstractConsumer makes this the current RequestContext while the body is handled, then
     * restores the previous one.
     */
    private RequestContext requestContext;

    private String transcationTag;

    private String routeKey;

    /**
     * Starts at 0.
     */
    private int retryTimes;

    private String realQueueName;

    /**
     * KdtxSupport uses it to pick the region of the publisher it creates on commit.
     */
    private String region;

    /**
     * The partition chosen by the publisher's PartitionStrategy, or null.
     */
    private Integer partition;

    /**
     * Leaves every field null or 0, ready for a serializer to fill in.
     */
    public Message() {
    }

    public Message(Object body, RequestContext requestContext) {
        this.body = body;
        this.requestContext = requestContext;
    }

    public Object getBody() {
        return body;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public String getTranscationTag() {
        return transcationTag;
    }

    public void setTranscationTag(String transcationTag) {
        this.transcationTag = transcationTag;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public String getRealQueueName() {
        return realQueueName;
    }

    public void setRealQueueName(String realQueueName) {
        this.realQueueName = realQueueName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getPartition() {
        return partition;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }
}
