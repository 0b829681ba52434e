package kd.bos.mq.fake;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.AbstractConsumer;

/**
 * Consumes one in-memory queue: a thread takes each message and hands it to a worker.
 */
public class FakeConsumer extends AbstractConsumer {

    /**
     * The in-memory queues by real queue name.
     */
    private static final Map<String, BlockingQueue<FakeAcker>> queues = new ConcurrentHashMap<>();

    private Thread taker;

    public FakeConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        super(region, queueName, queueDef, consumerDef, mc);
    }

    private static BlockingQueue<FakeAcker> queue(String queueName) {
        return queues.computeIfAbsent(queueName, k -> new LinkedBlockingQueue<>());
    }

    /**
     * Puts a message into the in-memory queue, at once or after the delay.
     */
    static void put(String queueName, byte[] body, boolean resend, long delayMillis) {
        Runnable put = () -> queue(queueName).add(new FakeAcker(queueName, body, resend));
        if (delayMillis > 0) {
            CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS).execute(put);
        } else {
            put.run();
        }
    }

    @Override
    public synchronized void start() {
        if (taker == null) {
            taker = newThread(() -> {
                try {
                    while (true) {
                        FakeAcker acker = queue(queueName).take();
                        dispatch(null, () -> handle(acker.body, acker.messageId, acker.resend, acker));
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            });
            taker.start();
            startAt = new Date();
        }
    }

    /**
     * Stops taking; the messages taken are still handled.
     */
    @Override
    public synchronized void $$stop() {
        if (taker != null) {
            taker.interrupt();
            taker = null;
        }
    }

    @Override
    public synchronized boolean isStarted() {
        return taker != null;
    }
}
