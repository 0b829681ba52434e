package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.dlx.DLXService;
import kd.bos.mq.rabbit.stickysession.RabbitConsumerManager;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

/**
 * Consumes one RabbitMQ queue with `concurrency` workers. Each delivery's Message body goes to the
 * MessageConsumer under the message's RequestContext, with the delivery tag as message id. Each
 * worker handles its messages in order, and messages of one partition share a worker.
 */
public class RabbitConsumer implements Consumer {

    private static final Log logger = LogFactory.getLog(RabbitConsumer.class);

    /**
     * The acked callback under the name the rabbit ackers use.
     */
    public interface AckedCallBack extends kd.bos.mq.support.AckedCallBack {
    }

    private final String region;

    private final String queueName;

    private final boolean autoAck;

    private final MessageConsumer mc;

    private final int maxQueueLength;

    private volatile ExecutorService[] workers;

    private final AtomicInteger nextWorker = new AtomicInteger();

    private final AtomicLong ackedCount = new AtomicLong();

    private final AckedCallBack ackedCallBack = ackedCount::incrementAndGet;

    private volatile int concurrency;

    private volatile Channel channel;

    private volatile boolean started;

    private volatile Date startAt;

    private String consumerTag;

    private Channel consumerChannel;

    public RabbitConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc,
            int maxQueueLength, Channel channel) {
        this.region = region;
        this.queueName = queueName;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
        this.maxQueueLength = maxQueueLength;
        this.channel = channel;
        this.workers = newWorkers(concurrency);
    }

    private ExecutorService[] newWorkers(int count) {
        ExecutorService[] lanes = new ExecutorService[Math.max(1, count)];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "mq-consumer-" + queueName);
                t.setDaemon(true);
                return t;
            });
        }
        return lanes;
    }

    /**
     * Subscribes on the current channel; called again it replaces the earlier subscription.
     */
    @Override
    public synchronized void start() {
        Channel ch = channel;
        try {
            cancel();
            ch.basicQos(concurrency);
            consumerTag = ch.basicConsume(queueName, autoAck, new DefaultConsumer(ch) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties,
                        byte[] body) {
                    RabbitAcker acker = new RabbitAcker(getChannel(), autoAck);
                    acker.setAckedCallBack(ackedCallBack);
                    Message message = decode(acker, envelope, body);
                    if (message != null) {
                        ExecutorService[] lanes = workers;
                        int lane = message.getPartition() != null ? message.getPartition()
                                : nextWorker.getAndIncrement();
                        lanes[Math.floorMod(lane, lanes.length)].execute(() -> handle(acker, envelope, message));
                    }
                }
            });
            consumerChannel = ch;
            started = true;
            startAt = new Date();
        } catch (IOException | RuntimeException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, "can't consume queue " + queueName);
        }
        RabbitConsumerManager.regist(queueName);
    }

    @Override
    public synchronized void $$stop() {
        started = false;
        cancel();
        RabbitConsumerManager.unregist(queueName);
    }

    private void cancel() {
        if (consumerTag != null && consumerChannel.isOpen()) {
            try {
                consumerChannel.basicCancel(consumerTag);
            } catch (IOException | RuntimeException e) {
                logger.warn("cancel consumer of " + queueName + " error", e);
            }
        }
        consumerTag = null;
    }

    /**
     * Handles a delivery that another node received for this queue; the caller reads the acker.
     */
    public void remoteRpcPoolHandleDelivery(AbstractRabbitAcker acker, String consumerTag, Envelope envelope,
            AMQP.BasicProperties properties, byte[] body) {
        Message message = decode(acker, envelope, body);
        if (message != null) {
            handle(acker, envelope, message);
        }
    }

    /**
     * A body that can't be decoded is discarded.
     */
    private Message decode(AbstractRabbitAcker acker, Envelope envelope, byte[] body) {
        try {
            return MessageSerde.get().decode(body);
        } catch (RuntimeException e) {
            logger.error("decode message of " + queueName + " error", e);
            acker.discard(String.valueOf(envelope.getDeliveryTag()));
            return null;
        }
    }

    /**
     * A message whose handling throws before it was settled is discarded; with DLX on, a
     * discarded message goes to the dead-letter server.
     */
    private void handle(AbstractRabbitAcker acker, Envelope envelope, Message message) {
        String messageId = String.valueOf(envelope.getDeliveryTag());
        RequestContext old = RequestContext.get();
        try {
            RequestContext.set(message.getRequestContext());
            mc.onMessage(message.getBody(), messageId, envelope.isRedeliver(), acker);
        } catch (Exception e) {
            logger.error("consume message of " + queueName + " error", e);
            if (!acker.hasDone()) {
                acker.discard(messageId);
            }
        } finally {
            RequestContext.set(old);
        }
        if (acker.isDiscarded() && DLXService.isStarted()) {
            DLXService.send(region, queueName, message);
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public long getAckedCount() {
        return ackedCount.get();
    }

    @Override
    public synchronized void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
        ExecutorService[] old = workers;
        workers = newWorkers(concurrency);
        for (ExecutorService lane : old) {
            lane.shutdown();
        }
        if (started) {
            start();
        }
    }

    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public boolean isStarted() {
        return started;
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
