package kd.bos.mq.failover;

import kd.bos.mq.Constants;

/**
 * Failover settings: mq.failover.enable, and the failover MQ type of a region
 * (mq.failover.type.&lt;region&gt;, else mq.failover.type, else pigeon).
 */
public class FailoverConfig {

    public static final boolean MQ_FAILOVER_ENABLE = Boolean.getBoolean("mq.failover.enable");

    private FailoverConfig() {
    }

    public static String getMQType(String region) {
        String type = System.getProperty("mq.failover.type." + region);
        return type != null ? type : System.getProperty("mq.failover.type", Constants.MQ_TYPE_PIGEON);
    }
}
