package kd.bos.mq.support;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * A consumer of an MQ type without a broker: it fetches its queue's messages itself and hands
 * each to the MessageConsumer on one of `concurrency` daemon workers.
 */
public abstract class AbstractConsumer implements Consumer {

    protected static final Log logger = LogFactory.getLog(AbstractConsumer.class);

    private final String region;

    protected final String queueName;

    private final boolean autoAck;

    private final MessageConsumer mc;

    private final int maxQueueLength;

    protected final ThreadPoolExecutor workers;

    protected volatile Date startAt;

    protected AbstractConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        this.region = region;
        this.queueName = queueName;
        this.autoAck = consumerDef.isAutoAck();
        this.mc = mc;
        this.maxQueueLength = queueDef.getMaxQueueLength();
        int concurrency = ConfigForInitConsumer.getConcurrency(region, queueName,
                QueueManager.getConcurrency(consumerDef));
        // The queue is unbounded, so the pool never grows past its core size.
        this.workers = new ThreadPoolExecutor(concurrency, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), this::newThread);
    }

    protected Thread newThread(Runnable r) {
        Thread t = new Thread(r, "mq-consumer-" + queueName);
        t.setDaemon(true);
        return t;
    }

    /**
     * Handles an encoded message under its RequestContext; a message whose handling throws before
     * it was settled is discarded.
     */
    protected void handle(byte[] body, String messageId, boolean resend, MessageAcker acker) {
        try {
            Message message = MessageSerde.get().decode(body);
            RequestContext.set(message.getRequestContext());
            mc.onMessage(message.getBody(), messageId, resend, acker);
        } catch (Exception e) {
            logger.error("consume message of " + queueName + " error", e);
            acker.discard(messageId);
        } finally {
            RequestContext.set(null);
        }
    }

    @Override
    public void setConcurrency(int concurrency) {
        workers.setCorePoolSize(concurrency);
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return mc;
    }

    @Override
    public boolean isAutoAck() {
        return autoAck;
    }

    @Override
    public int getMaxQueueLength() {
        return maxQueueLength;
    }
}
