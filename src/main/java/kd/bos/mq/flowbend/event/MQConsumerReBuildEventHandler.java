/*
 * Turns consumer rebuild results into flow changes, keeping a per-type count of consecutive bad
 * rounds in a map stored as a bender attribute so it survives across events. A round with over
 * half the consumers failed raises the count; on reaching the configured limit it takes the
 * matching event lock, resets the gateway rate to 0 for the primary or 100 for the standby, and
 * restarts the count. A partly failed round only resets the count, and a clean round also releases
 * the lock.
 */
package kd.bos.mq.flowbend.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.flowbend.bender.FlowBender;
import kd.bos.flowbend.event.EventHandler;
import kd.bos.mq.flowbend.MQFlowBendManager;
import kd.bos.mq.flowbend.health.MQPingPong;

/**
 * @ClassName : MQConsumerReBuildEventHandler
 * @Description mq重新链接转换流量
 */
public class MQConsumerReBuildEventHandler implements EventHandler<MQConsumerReBuildEvent> {

    public static final String ATTRIBUTE_NAME = "MQConsumerReBuildEvent";

    @SuppressWarnings("unchecked")
    @Override
    public void handle(MQConsumerReBuildEvent event, FlowBender flowBender) {
        String mqType = event.getMqType();
        Map<String, AtomicInteger> failedTimesMap = (Map<String, AtomicInteger>) flowBender.setAttributeIfAbsent(ATTRIBUTE_NAME,
                new ConcurrentHashMap<>());
        failedTimesMap.putIfAbsent(mqType, new AtomicInteger(0));

        int failedPercent = failedPercent(event);
        // Case-insensitive match against the current primary type; any other type is handled as
        // the standby.
        boolean isPrimary = mqType.equalsIgnoreCase(MQFlowBendManager.primaryMQType());
        // Example with the default limit of 2: two consecutive rounds of 6 failed out of 10 (60%)
        // trigger the switch, while 5 of 10 (50%) is not above the threshold and clears the count.
        if (failedPercent > 50) {
            int failedTimes = failedTimesMap.get(mqType).incrementAndGet();
            if (failedTimes >= MQFlowBendManager.getMaxMQConsumerRebuildFailedTimes()) {
                String reason = String.format("%s consumer rebuild failed %s times", mqType, failedTimes);
                if (isPrimary) {
                    MQPingPong.getOrInitPingPongStatus(flowBender)
                            .eventLock(EventLocks.REBUILD_PRIMARY_CONSUMER_FAILED_LOCK);
                    flowBender.resetGateWayRate(0, reason);
                } else {
                    MQPingPong.getOrInitPingPongStatus(flowBender)
                            .eventLock(EventLocks.REBUILD_STANDBY_CONSUMER_FAILED_LOCK);
                    flowBender.resetGateWayRate(100, reason);
                }
                failedTimesMap.get(mqType).set(0);
            }
        } else if (failedPercent > 0) {
            failedTimesMap.get(mqType).set(0);
        } else {
            if (isPrimary) {
                MQPingPong.getOrInitPingPongStatus(flowBender).eventUnLock(EventLocks.REBUILD_PRIMARY_CONSUMER_FAILED_LOCK);
            } else {
                MQPingPong.getOrInitPingPongStatus(flowBender).eventUnLock(EventLocks.REBUILD_STANDBY_CONSUMER_FAILED_LOCK);
            }
            failedTimesMap.get(mqType).set(0);
        }
    }

    static int failedPercent(MQConsumerReBuildEvent event) {
        if (event.getFailedCount() == 0) {
            return 0;
        }
        // Integer division truncates: 3 failed of 7 gives 42.
        return event.getFailedCount() * 100 / event.getTotalCount();
    }
}
