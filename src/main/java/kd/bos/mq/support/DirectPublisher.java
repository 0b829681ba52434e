package kd.bos.mq.support;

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
import kd.bos.mq.init.MQInit;

/**
 * A publisher of one declared queue: every publish form goes through the publish controls and the
 * payload limit, and a transactional one through the transaction; a subclass only puts an encoded
 * message into a queue.
 */
public abstract class DirectPublisher extends PublisherSupport {

    private static final Log logger = LogFactory.getLog(DirectPublisher.class);

    protected final String region;

    protected final String realQueueName;

    protected final QueueDef queueDef;

    protected DirectPublisher(String region, String realQueueName) {
        super(false);
        MQInit.waitForMQFinishInit(region);
        this.queueDef = QueueManager.getQueueDefWithRealQueueName(region, realQueueName);
        if (queueDef == null) {
            throw new KDException(BosErrorCode.mqException, "queue is not declared: " + region + "/" + realQueueName);
        }
        this.region = region;
        this.realQueueName = realQueueName;
    }

    /**
     * Puts the message into the queue, to be consumed no sooner than delaySeconds.
     */
    protected abstract void send(String queue, byte[] bytes, int delaySeconds);

    /**
     * The message of a body; the partition key is not used here.
     */
    protected Message message(Object body, String partitionKey) {
        return new Message(body, RequestContext.get());
    }

    /**
     * Sends to the queue, or to the standard queue after $$changePublishMessage; nothing is sent
     * after $$disablePublishMessage, nor past the payload limit.
     */
    private void send(byte[] bytes, int delaySeconds) {
        if (!isCanPublishMessage(realQueueName)) {
            logger.warn("publish message is disabled, queue is " + realQueueName);
            return;
        }
        String queue = getStandardQueue(realQueueName);
        checkPayload(bytes, queue);
        send(queue, bytes, delaySeconds);
    }

    @Override
    public void publish(byte[] bytes) {
        publish((Object) bytes);
    }

    @Override
    public void publish(String message) {
        publish((Object) message);
    }

    @Override
    public void publish(Object message) {
        publish(message, null);
    }

    @Override
    public void publish(Object message, String partitionKey) {
        send(MessageSerde.get().encode(message(message, partitionKey)), 0);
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

    @Override
    public void publishDelay(Object message, int seconds) {
        publishDelay(message, seconds, null);
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        send(MessageSerde.get().encode(message(message, partitionKey)), seconds);
    }

    /**
     * On commit a new publisher of the queue sends it, since this one may be closed by then.
     */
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

    /**
     * The message is in the queue when this returns.
     */
    @Override
    public void $$publishConfirm(byte[] message) {
        checkPayload(message, realQueueName);
        send(realQueueName, message, 0);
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
