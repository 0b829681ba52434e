/*
 * Resolves each publisher request to a real queue name and builds the publisher through the
 * subclass's publisher method. A subclass supplies only that method and the consumers that
 * QueueDeclare asks for.
 */
package kd.bos.mq.support;

import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * The MQFactory and QueueDeclare of an MQ type without a broker: nothing is declared, and a
 * queue's messages are handed out oldest first whatever the partition.
 */
public abstract class DirectMQFactory extends MQFactory implements QueueDeclare {

    /**
     * Receives a name already resolved to the real queue name.
     */
    protected abstract MessagePublisher publisher(String region, String realQueueName);

    @Override
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return publisher(region, QueueManager.getRealQueueName(region, queue));
    }

    /**
     * The strategy is dropped, so these messages carry no partition.
     */
    @Override
    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy) {
        return createSimplePublisher(region, queue);
    }

    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid) {
        return publisher(region, QueueManager.getRealQueueNameWithAppid(region, queueDef.getName(), appid));
    }

    @Override
    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        return publisher(region, realQueueName);
    }

    /**
     * Does nothing, so QueueManager.add declares without effect, and arguments such as
     * x-max-length are ignored.
     */
    @Override
    public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
    }
}
