/*
 * Serializable request that carries one delivery to another instance: the queue name, the consumer
 * tag, the envelope fields and the raw body. toString leaves out the envelope and the body, so
 * logging a request does not print the message payload.
 */
package kd.bos.mq.rabbit.stickysession;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class RabbitRpcRequest implements Serializable {

    private String queueRealName;

    private String consumerTag;

    /**
     * Carries delivery tag, redeliver flag, exchange and routing key, which RabbitRpcService turns
     * back into an AMQP Envelope.
     */
    private RabbitRpcEnvelope rabbitRpcEnvelope;

    private byte[] body;

    public String getQueueRealName() {
        return queueRealName;
    }

    public void setQueueRealName(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public RabbitRpcEnvelope getRabbitRpcEnvelope() {
        return rabbitRpcEnvelope;
    }

    public void setRabbitRpcEnvelope(RabbitRpcEnvelope rabbitRpcEnvelope) {
        this.rabbitRpcEnvelope = rabbitRpcEnvelope;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "RabbitRpcRequest{" + "queueRealName='" + queueRealName + '\'' + ", consumerTag='" + consumerTag + '\''
                + '}';
    }
}
