/*
 * Copies the delivery tag, redeliver flag, exchange and routing key of a RabbitMQ Envelope into
 * final fields at construction. The values then stay fixed and can be serialized with the request
 * they accompany.
 */
package kd.bos.mq.rabbit.stickysession;

import java.io.Serializable;

import com.rabbitmq.client.Envelope;

import kd.sdk.annotation.SdkInternal;

/**
 * The serializable part of a delivery's envelope, carried with a RabbitRpcRequest.
 */
@SdkInternal
public class RabbitRpcEnvelope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A delivery tag is only meaningful on the channel that received the delivery.
     */
    private final long deliveryTag;

    private final boolean redeliver;

    private final String exchange;

    private final String routingKey;

    public RabbitRpcEnvelope(Envelope envelope) {
        this.deliveryTag = envelope.getDeliveryTag();
        this.redeliver = envelope.isRedeliver();
        this.exchange = envelope.getExchange();
        this.routingKey = envelope.getRoutingKey();
    }

    public long getDeliveryTag() {
        return deliveryTag;
    }

    public boolean isRedeliver() {
        return redeliver;
    }

    public String getExchange() {
        return exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }
}
