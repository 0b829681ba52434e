package kd.bos.mq.fake;

import kd.bos.mq.support.DirectPublisher;

/**
 * Puts each message into the in-memory queue of its real queue name.
 */
public class FakePublisher extends DirectPublisher {

    public FakePublisher(String region, String realQueueName) {
        super(region, realQueueName);
    }

    @Override
    protected void send(String queue, byte[] bytes, int delaySeconds) {
        FakeConsumer.put(queue, bytes, false, delaySeconds * 1000L);
    }
}
