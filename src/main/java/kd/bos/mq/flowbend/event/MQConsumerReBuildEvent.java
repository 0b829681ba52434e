/*
 * Reports one round of consumer rebuilding for an MQ type: how many consumers were rebuilt and how
 * many failed, from which the handler derives a failure percentage.
 */
package kd.bos.mq.flowbend.event;

import kd.bos.flowbend.bender.FlowBendEvent;

public class MQConsumerReBuildEvent implements FlowBendEvent {
    private static final long serialVersionUID = 1L;

    private String mqType;

    private int totalCount;

    private int failedCount;

    public MQConsumerReBuildEvent(String mqType, int totalCount, int failedCount) {
        this.mqType = mqType;
        this.totalCount = totalCount;
        this.failedCount = failedCount;
    }

    public String getMqType() {
        return mqType;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFailedCount() {
        return failedCount;
    }
}
