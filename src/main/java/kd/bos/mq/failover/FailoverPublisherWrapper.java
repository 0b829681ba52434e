package kd.bos.mq.failover;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;

/**
 * Publishes through the origin publisher; a message the origin refuses is kept in the failover
 * MQ, and the failover MQ's FailoverMoveTask moves it back once the origin accepts again.
 */
public class FailoverPublisherWrapper implements MessagePublisher {

    private static final Log logger = LogFactory.getLog(FailoverPublisherWrapper.class);

    /**
     * Real names of the queues holding failed-over messages, to their region.
     */
    private static final Map<String, String> failoverQueues = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService mover = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mq-failover-move");
        t.setDaemon(true);
        return t;
    });

    static {
        long period = Long.getLong("mq.failover.move.period.seconds", 30L);
        mover.scheduleWithFixedDelay(FailoverPublisherWrapper::moveAll, period, period, TimeUnit.SECONDS);
    }

    private final String region;

    private final String queueRealName;

    private final MessagePublisher origin;

    private final MessagePublisher failover;

    public FailoverPublisherWrapper(String region, String queueRealName, MessagePublisher origin,
            MessagePublisher failover) {
        this.region = region;
        this.queueRealName = queueRealName;
        this.origin = origin;
        this.failover = failover;
    }

    public MessagePublisher getOriginPublisher() {
        return origin;
    }

    private void publish(Runnable toOrigin, Runnable toFailover) {
        try {
            toOrigin.run();
        } catch (RuntimeException e) {
            logger.warn("publish to origin mq failed, keep it in failover mq, queue is " + queueRealName, e);
            toFailover.run();
            failoverQueues.put(queueRealName, region);
        }
    }

    /**
     * Runs the move task of each queue holding failed-over messages; a queue stays listed until a
     * run moves everything.
     */
    public static void moveAll() {
        failoverQueues.forEach((queueRealName, region) -> {
            Class<?> taskClass = ExtensionFactory.getExtensionFacotry(FailoverMoveTask.class).getExtensionClasses()
                    .get(FailoverConfig.getMQType(region));
            try {
                FailoverMoveTask task = (FailoverMoveTask) taskClass.getDeclaredConstructor().newInstance();
                try {
                    task.init(region, queueRealName);
                    List<Message> batch;
                    while (!(batch = task.getBatchMessageList()).isEmpty()) {
                        task.move(batch);
                        task.afterMove();
                    }
                    failoverQueues.remove(queueRealName);
                } finally {
                    task.recycleResource();
                }
            } catch (Exception e) {
                logger.warn("move failover messages back failed, queue is " + queueRealName, e);
            }
        });
    }

    @Override
    public void publish(byte[] message) {
        publish(() -> origin.publish(message), () -> failover.publish(message));
    }

    @Override
    public void publish(String message) {
        publish(() -> origin.publish(message), () -> failover.publish(message));
    }

    @Override
    public void publish(Object message) {
        publish(() -> origin.publish(message), () -> failover.publish(message));
    }

    @Override
    public void publish(Object message, String partitionKey) {
        publish(() -> origin.publish(message, partitionKey), () -> failover.publish(message, partitionKey));
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message) {
        publish(() -> origin.publishInDbTranscation(routeKey, message),
                () -> failover.publishInDbTranscation(routeKey, message));
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message, String partitionKey) {
        publish(() -> origin.publishInDbTranscation(routeKey, message, partitionKey),
                () -> failover.publishInDbTranscation(routeKey, message, partitionKey));
    }

    @Override
    public void publishInDbTranscation(Object message) {
        publish(() -> origin.publishInDbTranscation(message), () -> failover.publishInDbTranscation(message));
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        publish(() -> origin.publishDelay(message, seconds), () -> failover.publishDelay(message, seconds));
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        publish(() -> origin.publishDelay(message, seconds, partitionKey),
                () -> failover.publishDelay(message, seconds, partitionKey));
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        publish(() -> origin.publishDelayInDbTranscation(message, seconds),
                () -> failover.publishDelayInDbTranscation(message, seconds));
    }

    @Override
    public void $$publishConfirm(byte[] message) {
        publish(() -> origin.$$publishConfirm(message), () -> failover.$$publishConfirm(message));
    }

    @Override
    public void close() {
        origin.close();
        failover.close();
    }
}
