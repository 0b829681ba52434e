package kd.bos.mq.dlx;

/**
 * Dead-letter settings: mq.dlx.enable, mq.dlx.strategy, and the server of mq.dlx.server.&lt;region&gt;
 * or mq.dlx.server (an AMQP URI).
 */
public class DLXConfig {

    public static final boolean MQ_DLX_ENABLE = Boolean.getBoolean("mq.dlx.enable");

    private DLXConfig() {
    }

    public static DLXStrategy getDLXStrategy() {
        return DLXStrategy.valueOf(System.getProperty("mq.dlx.strategy", DLXStrategy.DEFAULT.name()));
    }

    /**
     * Returns the property key that holds the region's DLX server.
     */
    public static String getDLXServerKey(String region) {
        String key = "mq.dlx.server." + region;
        return System.getProperty(key) != null ? key : "mq.dlx.server";
    }
}
