/*
 * Base for message publishers: it gates publishing per application through two static switch maps,
 * picks the queue name to publish under, checks message bodies against a configurable byte limit
 * and records transactional messages. The $$ methods set the switches that isCanPublishMessage,
 * isChangePublishMessage and getStandardQueue later read. recordMqTrans tags each message with a
 * generated transaction id and uses the shared dbTxIds set so that one commit listener is added
 * per database transaction.
 */
package kd.bos.mq.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public abstract class PublisherSupport implements MessagePublisher {
    private static Log logger = LogFactory.getLog(PublisherSupport.class);
    /**
     * An appid mapped to false blocks publishing; an absent appid is allowed.
     */
    private static Map<String, Boolean> messageSendController = new ConcurrentHashMap<String, Boolean>(8);
    /**
     * An appid mapped to true makes getStandardQueue return the mapped queue name.
     */
    private static Map<String, Boolean> messageChangeController = new ConcurrentHashMap<String, Boolean>(8);
    public final static String MQ_MESSAGE_PAYLOAD_KEY = "mq.message.payload";
    /**
     * Default is 10 * 1024 * 1024 = 10485760 bytes, replaced at class load by the configured
     * value.
     */
    public static int MQ_MESSAGE_PAYLOAD_VALUE = 10 * 1024 * 1024;

    static {
        MQ_MESSAGE_PAYLOAD_VALUE = ConfigurationUtil.getInteger(MQ_MESSAGE_PAYLOAD_KEY, MQ_MESSAGE_PAYLOAD_VALUE);
        ConfigurationUtil.observeChange(MQ_MESSAGE_PAYLOAD_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // Integer.getInteger reads the system property with this key.
                MQ_MESSAGE_PAYLOAD_VALUE = Integer.getInteger(MQ_MESSAGE_PAYLOAD_KEY);
            }
        });
    }


    protected PublisherSupport(boolean isTransactional) {
    }

    public void close() {
    }

    public void publish(byte[] bytes) {
    }

    public void $$publishConfirm(byte[] message) {

    }

    protected abstract void _beginTrans();

    protected abstract void _commitTrans();

    protected abstract void _rollbackTrans();

    protected static boolean isCanPublishMessage(String queueNameWithAppGroup) {
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);

        String appId = queueDef.getAppid();
        if (appId == null) {
            return true;
        }

        // Defaults to true, so only apps disabled through $$disablePublishMessage are blocked.
        return messageSendController.getOrDefault(appId, true);
    }

    protected static boolean isChangePublishMessage(String appId) {
        return messageChangeController.getOrDefault(appId, false);
    }

    protected static String getStandardQueue(String queueNameWithAppGroup) {

        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);
        if (queueDef.getAppid() == null)
            return queueNameWithAppGroup;

        // For a flagged app the name is looked up in QueueManager's name map; otherwise the given
        // name is returned unchanged.
        if (isChangePublishMessage(queueDef.getAppid()))
            return QueueManager.getQueueNameMap().get(queueNameWithAppGroup);

        return queueNameWithAppGroup;
    }

    protected final void recordMqTrans(String routeKey, Message message) {
        String xid = String.valueOf(IDService.get().genLongId());
        TranscationSupport.instance().insert(routeKey, xid);
        message.setTranscationTag(xid);
        message.setRouteKey(routeKey);
        // Retry count starts at 0 when the long-transaction delay strategy is on, otherwise -1.
        int retryTimes = TranscationSupport.longTxDelayStrategyEnable() ? 0 : -1;
        message.setRetryTimes(retryTimes);

        long dbTxId = TX.__getTXContext().id();
        // Set.add returns false for a transaction id already present, so later messages in the
        // same database transaction add no second listener.
        if (dbTxIds.add(dbTxId)) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    PublisherSupport.dbTxIds.remove(dbTxId);
                }

                @Override
                public void onRollbacked() {
                    // The finally block removes the transaction id even if xidRollBack throws.
                    try {
                        TranscationSupport.instance().xidRollBack(xid);
                    } finally {
                        PublisherSupport.dbTxIds.remove(dbTxId);
                    }
                }
            });
        }
    }

    protected final void startDTXAndRegistry(Message message, String routeKey, String region, String realQueueName) {
        message.setRealQueueName(realQueueName);
        message.setRegion(region);
        message.setRouteKey(routeKey);
        // Registers the message under a simple context built from the route key, with the real
        // queue name as its only business entry.
        Object ec = KdtxSupport.createSimpleEc(routeKey);
        List<String> biz = new ArrayList<String>();
        biz.add(realQueueName);
        KdtxSupport.register(ec, message, biz);
    }

    protected final void checkPayload(byte[] bytes, String publishQueueName) {
        // The scene uses the limit current at call time; mq.message.overload.throw, default
        // "true", is parsed and passed to the scene.
        CapacityScene scene = new CapacityScene("mqmessagelengthovlerload", "MQ message body over load",
                MQ_MESSAGE_PAYLOAD_VALUE, Boolean.parseBoolean(System.getProperty("mq.message.overload.throw", "true")), true, true);
        scene.setShowUnit("bytes");
        // The body length in bytes is what is compared against the limit.
        CapacityLimiter.limit(scene, bytes.length, "queue is " + publishQueueName);
    }

    public static void $$disablePublishMessage(String appid) {
        // putIfAbsent keeps the first value, and nothing in this class removes an entry.
        messageSendController.putIfAbsent(appid, false);
    }

    public static void $$changePublishMessage(String appid) {
        messageChangeController.putIfAbsent(appid, true);
    }

    /**
     * Holds the ids of database transactions that already have a listener; each id is removed on
     * commit or rollback.
     */
    private static Set<Long> dbTxIds = ConcurrentHashMap.newKeySet();
}
