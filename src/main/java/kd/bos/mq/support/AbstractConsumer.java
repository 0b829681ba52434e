package kd.bos.mq.support;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * A consumer that hands each message of its queue to the MessageConsumer on one of `concurrency`
 * daemon workers. Each worker handles its messages in order, and messages of one partition share
 * a worker.
 */
public abstract class AbstractConsumer implements Consumer {

    protected static final Log logger = LogFactory.getLog(AbstractConsumer.class);

    private final String region;

    protected final String queueName;

    private final boolean autoAck;

    private final MessageConsumer mc;

    private final int maxQueueLength;

    private final AtomicInteger nextWorker = new AtomicInteger();

    private volatile ExecutorService[] workers;

    private volatile int concurrency;

    protected volatile Date startAt;

    /**
     * The concurrency is the consumer definition's, unless the consumer switches set another.
     */
    protected AbstractConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        this(region, queueName, consumerDef.isAutoAck(),
                ConfigForInitConsumer.getConcurrency(region, queueName, QueueManager.getConcurrency(consumerDef)), mc,
                queueDef.getMaxQueueLength());
    }

    protected AbstractConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc,
            int maxQueueLength) {
        this.region = region;
        this.queueName = queueName;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
        this.maxQueueLength = maxQueueLength;
        this.workers = newWorkers(concurrency);
    }

    protected Thread newThread(Runnable r) {
        Thread t = new Thread(r, "mq-consumer-" + queueName);
        t.setDaemon(true);
        return t;
    }

    private ExecutorService[] newWorkers(int count) {
        ExecutorService[] lanes = new ExecutorService[Math.max(1, count)];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = Executors.newSingleThreadExecutor(this::newThread);
        }
        return lanes;
    }

    /**
     * Runs the task on the worker of the partition, or on the next worker in turn when there is
     * none.
     */
    protected void dispatch(Integer partition, Runnable task) {
        ExecutorService[] lanes = workers;
        int lane = partition != null ? partition : nextWorker.getAndIncrement();
        lanes[Math.floorMod(lane, lanes.length)].execute(task);
    }

    /**
     * A body that can't be decoded is discarded, and null returned.
     */
    protected Message decode(byte[] body, String messageId, MessageAcker acker) {
        try {
            return MessageSerde.get().decode(body);
        } catch (RuntimeException e) {
            logger.error("decode message of " + queueName + " error", e);
            acker.discard(messageId);
            return null;
        }
    }

    /**
     * Handles an encoded message.
     */
    protected void handle(byte[] body, String messageId, boolean resend, MessageAcker acker) {
        Message message = decode(body, messageId, acker);
        if (message != null) {
            handle(message, messageId, resend, acker);
        }
    }

    /**
     * Hands the body to the MessageConsumer under the message's RequestContext; a message whose
     * handling throws before it was settled is discarded.
     */
    protected void handle(Message message, String messageId, boolean resend, MessageAcker acker) {
        RequestContext old = RequestContext.get();
        try {
            RequestContext.set(message.getRequestContext());
            mc.onMessage(message.getBody(), messageId, resend, acker);
        } catch (Exception e) {
            logger.error("consume message of " + queueName + " error", e);
            acker.discard(messageId);
        } finally {
            RequestContext.set(old);
        }
    }

    /**
     * New workers take the following messages; the old ones finish what they hold.
     */
    @Override
    public synchronized void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
        ExecutorService[] old = workers;
        workers = newWorkers(concurrency);
        for (ExecutorService lane : old) {
            lane.shutdown();
        }
    }

    public int getConcurrency() {
        return concurrency;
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
