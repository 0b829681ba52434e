/*
 * Names of the ping-pong event locks taken and released by the consumer rebuild handler.
 */
package kd.bos.mq.flowbend.event;

public class EventLocks {
    public static final String REBUILD_PRIMARY_CONSUMER_FAILED_LOCK = "REBUILD_PRIMARY_CONSUMER_FAILED";
    public static final String REBUILD_STANDBY_CONSUMER_FAILED_LOCK = "REBUILD_STANDBY_CONSUMER_FAILED";
    private EventLocks() {

    }
}
