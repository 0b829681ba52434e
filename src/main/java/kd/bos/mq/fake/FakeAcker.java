package kd.bos.mq.fake;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mq.MessageAcker;

/**
 * One delivery of an in-memory message. Only the first of ack, deny and discard acts: ack and
 * discard drop the message, deny puts it back to come again half a second later, resend true.
 */
public class FakeAcker implements MessageAcker {

    private static final AtomicLong ids = new AtomicLong();

    final String messageId = String.valueOf(ids.incrementAndGet());

    final String queueName;

    final byte[] body;

    final boolean resend;

    private boolean done;

    FakeAcker(String queueName, byte[] body, boolean resend) {
        this.queueName = queueName;
        this.body = body;
        this.resend = resend;
    }

    private synchronized boolean settle() {
        boolean first = !done;
        done = true;
        return first;
    }

    @Override
    public void ack(String messageId) {
        settle();
    }

    @Override
    public void deny(String messageId) {
        if (settle()) {
            FakeConsumer.put(queueName, body, true, 500L);
        }
    }

    @Override
    public void discard(String messageId) {
        settle();
    }
}
