package kd.bos.mq.pigeon;

import java.util.Date;

import kd.bos.mq.support.DirectPublisher;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;

/**
 * Writes each message into the pigeon store as a READY entry of the queue, in the current
 * account's table.
 */
public class PigeonPublisher extends DirectPublisher {

    public PigeonPublisher(String region, String realQueueName) {
        super(region, realQueueName);
    }

    @Override
    protected void send(String queue, byte[] bytes, int delaySeconds) {
        QueueMessageEntityHelper.insert(PigeonmqFactory.getVhost(), PigeonmqFactory.getStoreDbConfig(), queue, bytes,
                new Date(System.currentTimeMillis() + delaySeconds * 1000L));
    }
}
