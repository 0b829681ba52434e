/*
 * Takes the encoded messages that DirectPublisher's publish forms pass to send and puts them on
 * the broker through one lazily built channel. Before encoding, message sets the partition for
 * partitioned publishers, and send diverts delayed messages to a delay queue. The channel and the
 * confirm flag are shared state read through the synchronized channel(), which swaps in a new
 * channel and clears the flag together.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.support.DirectPublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * Publishes to one declared queue through the default exchange on a channel of its own.
 */
public class RabbitPublisher extends DirectPublisher {

    private static final Log logger = LogFactory.getLog(RabbitPublisher.class);

    private final PartitionStrategy partitionStrategy;

    /**
     * Created on first use and replaced whenever ChannelFactory reports that it needs rebuilding.
     */
    private Channel channel;

    /**
     * True once confirmSelect was issued on the current channel; confirm mode belongs to one
     * channel, so a new channel starts false.
     */
    private boolean confirmSelected;

    public RabbitPublisher(String region, String realQueueName, PartitionStrategy partitionStrategy) {
        super(region, realQueueName);
        this.partitionStrategy = partitionStrategy;
    }

    private synchronized Channel channel() {
        if (ChannelFactory.isChannelNeedReBuild(channel)) {
            channel = ChannelFactory.getChannel(region);
            confirmSelected = false;
        }
        return channel;
    }

    /**
     * The strategy's partition of the key, among the queue's configured consumer concurrency,
     * picks the consumer worker, which keeps their order.
     */
    @Override
    protected Message message(Object body, String partitionKey) {
        Message message = super.message(body, partitionKey);
        if (partitionStrategy != null && partitionKey != null) {
            // With consumer concurrency 4 the strategy picks among 4 partitions; no consumer
            // definition, or a concurrency below 1, gives 1.
            int count = queueDef.getConsumer() == null ? 1 : Math.max(1, queueDef.getConsumer().getConcurrency());
            message.setPartition(partitionStrategy.partition(partitionKey, count));
        }
        return message;
    }

    /**
     * A delayed message waits in the queue's delay queue of the chosen level, whose expired
     * messages dead-letter into the queue.
     */
    @Override
    protected void send(String queue, byte[] bytes, int delaySeconds) {
        String target = queue;
        try {
            if (delaySeconds > 0) {
                int level = DelayControlManager.delayLevel(delaySeconds);
                // A queue "orders" with level 30 gives "orders.delay.30", one delay queue per
                // level.
                target = queue + ".delay." + level;
                Map<String, Object> args = new HashMap<>(4);
                // x-message-ttl is in milliseconds, so the level is taken as seconds.
                args.put("x-message-ttl", level * 1000);
                // The empty name is the default exchange, which routes by queue name, so expired
                // messages land in the original queue.
                args.put("x-dead-letter-exchange", "");
                args.put("x-dead-letter-routing-key", queue);
                // Declared on every delayed send, with durability matching the queue definition.
                channel().queueDeclare(target, queueDef.isDuration(), false, false, args);
            }
            // Persistent delivery only for durable queues; other messages go with no properties.
            AMQP.BasicProperties props = queueDef.isDuration() ? MessageProperties.PERSISTENT_BASIC : null;
            channel().basicPublish("", target, props, bytes);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "publish message error, queue is " + target);
        }
    }

    @Override
    public synchronized void $$publishConfirm(byte[] message) {
        try {
            Channel ch = channel();
            if (!confirmSelected) {
                ch.confirmSelect();
                confirmSelected = true;
            }
            // The inherited method sends through send, whose channel() call returns this same
            // channel.
            super.$$publishConfirm(message);
            // Waits up to 10 seconds for the broker to confirm; a nack or timeout throws.
            ch.waitForConfirmsOrDie(10000L);
        } catch (IOException | TimeoutException | InterruptedException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "publish confirm error, queue is " + realQueueName);
        }
    }

    @Override
    public synchronized void close() {
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException | TimeoutException | RuntimeException e) {
                logger.warn("close channel error", e);
            }
        }
        channel = null;
    }
}
