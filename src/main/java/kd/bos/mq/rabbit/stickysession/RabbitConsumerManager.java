/*
 * Keeps a cluster-wide view of which hosts consume each rabbit queue, for sticky-session routing
 * through ZooEventifyCenter nodes. On the local side, regist and unregist edit the local map at
 * once and enqueue an event. One background thread drains these events and writes this instance's
 * full list of started queues, then a timestamp version node. On the remote side, the maps are
 * rebuilt from the children of both nodes at class load and whenever any version node changes, and
 * each map is swapped as a whole. getQueueHostList reads whichever map is current.
 */
package kd.bos.mq.rabbit.stickysession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.rabbit.RabbitQueueDeclare;
import kd.bos.mq.support.QueueManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class RabbitConsumerManager {

    private static final Log LOGGER = LogFactory.getLog(RabbitConsumerManager.class);

    private static final ZooEventifyCenter ZOO_EVENTIFY_CENTER = ZooEventifyCenterFactory.getMessageCenter();

    /**
     * Bounded to 2000 pending events; consumerChange blocks when it is full.
     */
    private static final BlockingQueue<QueueRegistMeta> REGIST_META_QUEUE = new ArrayBlockingQueue<>(2000);

    private static final String REGIST_META_TYPE_UP = "up";

    private static final String REGIST_META_TYPE_DOWN = "down";

    /**
     * 各实例注册的队列名称，子节点为instanceId_ip 数据为队列名称，格式为queueName1,queueName2
     */
    private static final String CONSUMER_QUEUE_NODE =
            Instance.getClusterName() + "/mq/rabbitmq/stickysession/queues";

    /**
     * 各实例注册的版本号，子节点为instanceId 数据为毫秒时间戳
     */
    private static final String CONSUMER_VERSION_NODE =
            Instance.getClusterName() + "/mq/rabbitmq/stickysession/version";

    /**
     * 版本号 instanceId 数据为毫秒时间戳
     */
    private static Map<String, String> INSTANCEID_VERSION_MAP = new ConcurrentHashMap<>();

    /**
     * 队列ip列表 队列名称
     */
    private static Map<String, List<String>> QUEUENAME_HOSTLIST_MAP = new ConcurrentHashMap<>();

    /**
     * instanceId host
     */
    private static Map<String, String> INSTANCEID_HOST_MAP = new ConcurrentHashMap<>();

    static {
        // Both steps run during class initialisation, so the first remote read happens before any
        // caller can use the class.
        init();
    }

    private static void init() {
        localConsumerListener();
        remoteConsumerInitAndListener();
    }

    private static void localConsumerListener() {
        // A single worker thread loops forever, so writes to the nodes never run concurrently.
        ThreadPools.executeOnce("rabbit-stickysession-consumer-regist-thread", () -> {
            while (true) {
                try {
                    // 当前没限制 可能导致短时间多次执行zk操作
                    QueueRegistMeta registMeta = REGIST_META_QUEUE.take();

                    // An "up" event waits 10 s and a "down" event waits 100 ms, and then the queue
                    // is cleared. The content written is rebuilt from QueueManager, not from the
                    // event, so clearing loses only duplicate triggers. An event queued after the
                    // clear starts another round.
                    if (registMeta.getType().equals(REGIST_META_TYPE_UP)) {
                        // 上线时延迟10s再注册，期间的后续改动合并处理
                        // 等待n秒可能会导致其他zk节点拉取新数据略微延后 可以接受
                        Thread.sleep(10000);
                    } else if (registMeta.getType().equals(REGIST_META_TYPE_DOWN)) {
                        Thread.sleep(100);
                    }
                    REGIST_META_QUEUE.clear(); // 清空 zk注册后仍有后续事件就依旧会触发后续链路

                    // Only started rabbit consumers are listed, by the consumer's own queue name
                    // rather than the map key.
                    Map<String, Object> queueRealName_consumer_map = QueueManager.getConsumers();
                    List<String> queueRealNameList = new ArrayList<>(queueRealName_consumer_map.size());
                    queueRealName_consumer_map.forEach((queueRealName, consumer) -> {

                        RabbitConsumer tempRabbitConsumer = RabbitQueueDeclare.tryGetRabbitConsumer(consumer);
                        // 是否启动消费
                        if (tempRabbitConsumer != null && tempRabbitConsumer.isStarted()) {
                            queueRealNameList.add(tempRabbitConsumer.getQueueName());
                        }

                    });
                    String ip = NetAddressUtils.getLocalIpAddress();
                    ZOO_EVENTIFY_CENTER.setNode("configUrl", CONSUMER_QUEUE_NODE,
                            Instance.getInstanceId() + "_" + ip, String.join(",", queueRealNameList));
                    // The version node is written after the queue node because other instances
                    // watch only the version node. When they react, they already see the new queue
                    // list.
                    ZOO_EVENTIFY_CENTER.setNode("configUrl", CONSUMER_VERSION_NODE,
                            Instance.getInstanceId(), String.valueOf(System.currentTimeMillis()));
                    LOGGER.info("stickysession consumer regist success,size=" + queueRealNameList.size());
                } catch (Exception e) {
                    LOGGER.error("stickysession consumer regist error", e);
                }

            }
        });
    }

    private static void remoteConsumerInitAndListener() {
        replaceAllQueue2Host();
        replaceAllInstanceId2Version();
        // Any change to a version child triggers a full reread of both nodes.
        ZOO_EVENTIFY_CENTER.addWatch("configUrl", CONSUMER_VERSION_NODE, new NodeChangeListener() {
            @Override
            public void onChange(String key, String value) {
                LOGGER.info("stickysession consumer version change,instanceId:{},value:{}", key, value);
                // 当前没限制，可能导致短时间多次执行zk操作
                replaceAllQueue2Host();
                replaceAllInstanceId2Version();
            }
        });
    }

    private static void replaceAllInstanceId2Version() {
        Map<String, String> NEW_INSTANCEID_VERSION_MAP = new ConcurrentHashMap<>();
        Map<String, String> instanceId2versionMap =
            ZOO_EVENTIFY_CENTER.getChildren("configUrl", CONSUMER_VERSION_NODE);
        // Built in a new map first and then assigned in one step, so no reader sees a half-filled
        // map.
        for (Map.Entry<String, String> entry : instanceId2versionMap.entrySet()) {
            NEW_INSTANCEID_VERSION_MAP.put(entry.getKey(), entry.getValue());
        }
        INSTANCEID_VERSION_MAP = NEW_INSTANCEID_VERSION_MAP;
    }

    private static void replaceAllQueue2Host() {
        Map<String, List<String>> NEW_QUEUENAME_HOSTLIST_MAP = new ConcurrentHashMap<>();
        Map<String, String> NEW_INSTANCEID_HOST_MAP = new ConcurrentHashMap<>();
        Map<String, String> instanceId2queuesMap =
            ZOO_EVENTIFY_CENTER.getChildren("configUrl", CONSUMER_QUEUE_NODE);
        for (Map.Entry<String, String> entry : instanceId2queuesMap.entrySet()) {
            // The child name is split on "_": the first part is the instance id and the second is
            // the IP.
            String tempInstanceId_ip = entry.getKey();
            String tempInstanceId = tempInstanceId_ip.split("_")[0];
            String tempIp = tempInstanceId_ip.split("_")[1];
            NEW_INSTANCEID_HOST_MAP.put(tempInstanceId, tempIp);

            // Example: child values "q1,q2" from hostA and "q1" from hostB give q1 → [hostA,
            // hostB] and q2 → [hostA].
            for (String tempQueueRealName : entry.getValue().split(",")) {
                List<String> hostList =
                    NEW_QUEUENAME_HOSTLIST_MAP.computeIfAbsent(tempQueueRealName, key -> new ArrayList<>());
                hostList.add(tempIp);
            }
        }
        QUEUENAME_HOSTLIST_MAP = NEW_QUEUENAME_HOSTLIST_MAP;
        INSTANCEID_HOST_MAP = NEW_INSTANCEID_HOST_MAP;
    }

    /**
     * Returns null for a queue that no instance registered; the list returned is the live one held
     * in the map.
     */
    public static List<String> getQueueHostList(String queueRealName) {
        return QUEUENAME_HOSTLIST_MAP.get(queueRealName);
    }

    /**
     * The local entry is replaced at once by a list holding only this host, which hides other
     * hosts for that queue until the next remote refresh.
     */
    public static void regist(String queueRealName) {
        List<String> hostList = new ArrayList<>(1);
        hostList.add(NetAddressUtils.getLocalIpAddress());
        QUEUENAME_HOSTLIST_MAP.put(queueRealName, hostList);
        consumerChange(queueRealName, REGIST_META_TYPE_UP);
    }

    /**
     * Removes this host from the current list in place, then queues a "down" event so the
     * registration is rewritten.
     */
    public static void unregist(String queueRealName) {
        List<String> localQueueList = QUEUENAME_HOSTLIST_MAP.get(queueRealName);
        if (CollectionUtils.isNotEmpty(localQueueList)) {
            localQueueList.remove(NetAddressUtils.getLocalIpAddress());
        }
        consumerChange(queueRealName, REGIST_META_TYPE_DOWN);
    }

    /**
     * put blocks while 2000 events are pending. If the thread is interrupted while waiting, the
     * event is dropped.
     */
    private static void consumerChange(String queueRealName, String registType) {
        try {
            REGIST_META_QUEUE.put(new QueueRegistMeta(queueRealName, registType));
        } catch (InterruptedException e) {

        }
    }

    /**
     * Event handed from regist/unregist to the worker thread; the worker acts on its type.
     */
    private static class QueueRegistMeta {

        private final String queueRealName;

        private final String type;

        public QueueRegistMeta(String queueRealName, String type) {
            this.queueRealName = queueRealName;
            this.type = type;
        }

        public String getQueueRealName() {
            return queueRealName;
        }

        public String getType() {
            return type;
        }

    }

}
