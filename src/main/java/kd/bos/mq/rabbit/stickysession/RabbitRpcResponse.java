/*
 * Serializable reply to a sticky-session RPC: the queue name plus the acker, whose state tells the
 * caller whether the message was acked, denied or discarded.
 */
package kd.bos.mq.rabbit.stickysession;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class RabbitRpcResponse implements Serializable {

    private String queueRealName;

    private RabbitRpcAcker rabbitRpcAcker;

    public String getQueueRealName() {
        return queueRealName;
    }

    public void setQueueRealName(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public RabbitRpcAcker getRabbitRpcAcker() {
        return rabbitRpcAcker;
    }

    public void setRabbitRpcAcker(RabbitRpcAcker rabbitRpcAcker) {
        this.rabbitRpcAcker = rabbitRpcAcker;
    }
}
