// Stand-in for the platform's RocketMQ client factory: names client instances per process and region.
package kd.bos.rocketmq;

public final class RocketmqFactory {

    private RocketmqFactory() {
    }

    /** A client instance name unique to this process and region. */
    public static String getInstanceName(String region) {
        return region + "_" + ProcessHandle.current().pid();
    }
}
