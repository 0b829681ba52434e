package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.dlx.DLXService;
import kd.bos.mq.rabbit.stickysession.RabbitConsumerManager;
import kd.bos.mq.support.AbstractConsumer;
import kd.bos.mq.support.Message;

/**
 * Consumes one RabbitMQ queue with `concurrency` workers. Each delivery's Message body goes to the
 * MessageConsumer under the message's RequestContext, with the delivery tag as message id. Each
 * worker handles its messages in order, and messages of one partition share a worker.
 */
public class RabbitConsumer extends AbstractConsumer {

    /**
     * The acked callback under the name the rabbit ackers use.
     */
    public interface AckedCallBack extends kd.bos.mq.support.AckedCallBack {
    }

    private final AtomicLong ackedCount = new AtomicLong();

    private final AckedCallBack ackedCallBack = ackedCount::incrementAndGet;

    private volatile Channel channel;

    private volatile boolean started;

    private String consumerTag;

    private Channel consumerChannel;

    public RabbitConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc,
            int maxQueueLength, Channel channel) {
        super(region, queueName, autoAck, concurrency, mc, maxQueueLength);
        this.channel = channel;
    }

    /**
     * Subscribes on the current channel; called again it replaces the earlier subscription.
     */
    @Override
    public synchronized void start() {
        Channel ch = channel;
        try {
            cancel();
            ch.basicQos(getConcurrency());
            consumerTag = ch.basicConsume(queueName, isAutoAck(), new DefaultConsumer(ch) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties,
                        byte[] body) {
                    RabbitAcker acker = new RabbitAcker(getChannel(), isAutoAck());
                    acker.setAckedCallBack(ackedCallBack);
                    Message message = decode(body, String.valueOf(envelope.getDeliveryTag()), acker);
                    if (message != null) {
                        dispatch(message.getPartition(), () -> handle(acker, envelope, message));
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
        Message message = decode(body, String.valueOf(envelope.getDeliveryTag()), acker);
        if (message != null) {
            handle(acker, envelope, message);
        }
    }

    /**
     * With DLX on, a discarded message goes to the dead-letter server.
     */
    private void handle(AbstractRabbitAcker acker, Envelope envelope, Message message) {
        handle(message, String.valueOf(envelope.getDeliveryTag()), envelope.isRedeliver(), acker);
        if (acker.isDiscarded() && DLXService.isStarted()) {
            DLXService.send(getRegion(), queueName, message);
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

    /**
     * A started consumer subscribes again with the new prefetch.
     */
    @Override
    public synchronized void setConcurrency(int concurrency) {
        super.setConcurrency(concurrency);
        if (started) {
            start();
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
