/*
 * Handles a delivery sent over from another instance. It builds a response holding a fresh acker
 * and denies at once when this instance has no consumer under the queue name. Otherwise it
 * rebuilds an AMQP Envelope from the request and hands it, with null properties, to the consumer's
 * remote RPC pool. The response carries the same acker object given to the consumer.
 */
package kd.bos.mq.rabbit.stickysession;

import com.rabbitmq.client.Envelope;

import java.util.Map;

import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.QueueManager;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class RabbitRpcService {

    public static RabbitRpcResponse consume(RabbitRpcRequest request) {
        RabbitRpcResponse response = new RabbitRpcResponse();
        RabbitRpcAcker rabbitRpcAcker = new RabbitRpcAcker();
        response.setRabbitRpcAcker(rabbitRpcAcker);
        response.setQueueRealName(request.getQueueRealName());
        Map<String, Object> queueRealName_consumer_map = QueueManager.getConsumers();
        // A missing queue is reported as denied rather than thrown, so the caller always gets a
        // response.
        if (!queueRealName_consumer_map.containsKey(request.getQueueRealName())) {
            rabbitRpcAcker.deny("");
            return response;
        }
        RabbitConsumer rabbitConsumer = (RabbitConsumer)queueRealName_consumer_map.get(request.getQueueRealName());
        RabbitRpcEnvelope rabbitRpcEnvelope = request.getRabbitRpcEnvelope();
        Envelope envelope =
            new Envelope(rabbitRpcEnvelope.getDeliveryTag(), rabbitRpcEnvelope.isRedeliver(),
                rabbitRpcEnvelope.getExchange(), rabbitRpcEnvelope.getRoutingKey());
        rabbitConsumer.remoteRpcPoolHandleDelivery(rabbitRpcAcker, request.getConsumerTag(), envelope, null,
            request.getBody());
        return response;
    }

}
