package kd.bos.mq.support.partition;

/**
 * Chooses the partition of a message from its partition key; messages of one partition keep their
 * order.
 */
public interface PartitionStrategy {

    /**
     * @return a partition index in [0, partitionCount)
     */
    int partition(String partitionKey, int partitionCount);
}
