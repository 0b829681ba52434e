package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * Publishes to one declared queue through the default exchange on a channel of its own.
 */
public class RabbitPublisher extends PublisherSupport {

    private static final Log logger = LogFactory.getLog(RabbitPublisher.class);

    private final String region;

    private final String realQueueName;

    private final QueueDef queueDef;

    private final PartitionStrategy partitionStrategy;

    private Channel channel;

    private boolean confirmSelected;

    public RabbitPublisher(String region, String realQueueName, PartitionStrategy partitionStrategy) {
        super(false);
        MQInit.waitForMQFinishInit(region);
        this.queueDef = QueueManager.getQueueDefWithRealQueueName(region, realQueueName);
        if (queueDef == null) {
            throw new KDException(BosErrorCode.mqException, "queue is not declared: " + region + "/" + realQueueName);
        }
        this.region = region;
        this.realQueueName = realQueueName;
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
     * The partition count is the queue's configured consumer concurrency.
     */
    private Message message(Object body, String partitionKey) {
        Message message = new Message(body, RequestContext.get());
        if (partitionStrategy != null && partitionKey != null) {
            int count = queueDef.getConsumer() == null ? 1 : Math.max(1, queueDef.getConsumer().getConcurrency());
            message.setPartition(partitionStrategy.partition(partitionKey, count));
        }
        return message;
    }

    /**
     * Sends to the queue, or to the standard queue after $$changePublishMessage; nothing is sent
     * after $$disablePublishMessage, nor past the payload limit.
     */
    @Override
    public void publish(byte[] bytes) {
        if (!isCanPublishMessage(realQueueName)) {
            logger.warn("publish message is disabled, queue is " + realQueueName);
            return;
        }
        send(getStandardQueue(realQueueName), bytes);
    }

    private void send(String queue, byte[] bytes) {
        checkPayload(bytes, queue);
        AMQP.BasicProperties props = queueDef.isDuration() ? MessageProperties.PERSISTENT_BASIC : null;
        try {
            channel().basicPublish("", queue, props, bytes);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "publish message error, queue is " + queue);
        }
    }

    @Override
    public void publish(String message) {
        publish((Object) message);
    }

    @Override
    public void publish(Object message) {
        publish(MessageSerde.get().encode(message(message, null)));
    }

    /**
     * The strategy's partition of the key picks the consumer worker, which keeps their order.
     */
    @Override
    public void publish(Object message, String partitionKey) {
        publish(MessageSerde.get().encode(message(message, partitionKey)));
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message) {
        publishInDbTranscation(routeKey, message, null);
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message, String partitionKey) {
        Message msg = message(message, partitionKey);
        recordMqTrans(routeKey, msg);
        startDTXAndRegistry(msg, routeKey, region, realQueueName);
    }

    @Override
    public void publishInDbTranscation(Object message) {
        publishInDbTranscation(realQueueName, message);
    }

    /**
     * The message waits in the queue's delay queue of the chosen level, whose expired messages
     * dead-letter into the queue.
     */
    @Override
    public void publishDelay(Object message, int seconds) {
        publishDelay(message, seconds, null);
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        if (!isCanPublishMessage(realQueueName)) {
            logger.warn("publish message is disabled, queue is " + realQueueName);
            return;
        }
        String queue = getStandardQueue(realQueueName);
        int level = DelayControlManager.delayLevel(seconds);
        String delayQueue = queue + ".delay." + level;
        Map<String, Object> args = new HashMap<>(4);
        args.put("x-message-ttl", level * 1000);
        args.put("x-dead-letter-exchange", "");
        args.put("x-dead-letter-routing-key", queue);
        try {
            channel().queueDeclare(delayQueue, queueDef.isDuration(), false, false, args);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "declare delay queue error: " + delayQueue);
        }
        send(delayQueue, MessageSerde.get().encode(message(message, partitionKey)));
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        recordMqTrans(realQueueName, new Message(message, RequestContext.get()));
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                MessagePublisher publisher = MQFactory.get().$createPublisherWithRealQueueName(region, realQueueName);
                try {
                    publisher.publishDelay(message, seconds);
                } finally {
                    publisher.close();
                }
            }

            @Override
            public void onRollbacked() {
            }
        });
    }

    @Override
    public synchronized void $$publishConfirm(byte[] message) {
        try {
            Channel ch = channel();
            if (!confirmSelected) {
                ch.confirmSelect();
                confirmSelected = true;
            }
            send(realQueueName, message);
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

    @Override
    protected void _beginTrans() {
    }

    @Override
    protected void _commitTrans() {
    }

    @Override
    protected void _rollbackTrans() {
    }
}
