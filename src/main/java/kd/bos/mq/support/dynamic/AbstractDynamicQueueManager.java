package kd.bos.mq.support.dynamic;

/**
 * Deletes dynamic queues of one region on the broker and drops their local consumers.
 */
public abstract class AbstractDynamicQueueManager {

    protected String region;

    public abstract boolean deleteQueue(String queueName);

    public abstract boolean deleteQueueByRealName(String realQueueName);
}
