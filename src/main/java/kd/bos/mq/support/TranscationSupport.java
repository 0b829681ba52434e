package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the transaction tag (xid) of each message published in a database transaction until
 * the transaction rolls back.
 */
public class TranscationSupport {

    private static final TranscationSupport INSTANCE = new TranscationSupport();

    /**
     * xid to the route key it was published under; removed on rollback.
     */
    private final Map<String, String> xids = new ConcurrentHashMap<>();

    public static TranscationSupport instance() {
        return INSTANCE;
    }

    public static boolean longTxDelayStrategyEnable() {
        return Boolean.getBoolean("mq.longtx.delay.strategy.enable");
    }

    public void insert(String routeKey, String xid) {
        xids.put(xid, routeKey == null ? "" : routeKey);
    }

    public void xidRollBack(String xid) {
        xids.remove(xid);
    }
}
