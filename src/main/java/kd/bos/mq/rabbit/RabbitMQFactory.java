/*
 * Builds a RabbitPublisher for each publisher request, first turning the configured queue name
 * into its real name except where the caller already passes one. Only the partition form hands
 * over a strategy; the others pass null, so their messages carry no partition and consumers spread
 * them over workers in turn.
 */
package kd.bos.mq.rabbit;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * The MQFactory of type "rabbitmq".
 */
public class RabbitMQFactory extends MQFactory {

    @Override
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new RabbitPublisher(region, QueueManager.getRealQueueName(region, queue), null);
    }

    @Override
    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy) {
        return new RabbitPublisher(region, QueueManager.getRealQueueName(region, queue), partitionStrategy);
    }

    /**
     * The real name is the queue name, a dot and the appid, then the debug tag; queue "q" with
     * appid "a" becomes "q.a" plus the tag.
     */
    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid) {
        return new RabbitPublisher(region, QueueManager.getRealQueueNameWithAppid(region, queueDef.getName(), appid),
                null);
    }

    /**
     * The name is used as given, with no tag appended, so it must already be the real name of a
     * declared queue.
     */
    @Override
    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        return new RabbitPublisher(region, realQueueName, null);
    }
}
